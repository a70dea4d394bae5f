/*
 * Defines a custom permission name as a string constant.
 */
package com.solnonix.eggplantsport;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.solnonix.qzsport.permission.JPUSH_MESSAGE";
    }
}
