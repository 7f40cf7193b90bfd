package com.mt.retail.mtutil;

/**
 * Marks the classes that answer with the printer service's return codes (0 success, negative
 * errors).
 */
public interface IMtReturnCodeConstants {
}
