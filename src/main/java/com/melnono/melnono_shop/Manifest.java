/*
 * Holds one permission name as a string constant inside a nested class.
 */
package com.melnono.melnono_shop;

public final class Manifest {
    public static final class permission { public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    } 
}
