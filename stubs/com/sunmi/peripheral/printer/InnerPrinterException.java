/*
 * Stand-in for the device's printer service SDK (com.sunmi.peripheral.printer): a failed binding.
 */
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
}
