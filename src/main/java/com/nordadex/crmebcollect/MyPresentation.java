package com.nordadex.crmebcollect;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

public class MyPresentation extends Presentation {

    public MyPresentation(Object outerContext, Display display) {
       super((Context) outerContext, display);
    }
}
