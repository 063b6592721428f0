/*
 * Namespace for payment errors; PayException is a checked exception that carries only a message.
 */
package cn.m4399.recharge.model;

public class PayErrors {

    public static class PayException extends Exception {
        public PayException(String msg) {
            super(msg);
        }
    }
}
