/*
 * Empty interface that declares no constants and no methods.
 */
package com.mt.jpos;

public interface MettlerScaleConst {
}
