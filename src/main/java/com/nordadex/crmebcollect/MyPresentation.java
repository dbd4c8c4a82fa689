/*
 * Presentation subclass that only forwards the context and target display to its superclass.
 */
package com.nordadex.crmebcollect;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

public class MyPresentation extends Presentation {

    public MyPresentation(Context outerContext, Display display) {
       super(outerContext, display);
    }
}
