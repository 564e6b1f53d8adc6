/*
 * Integer on/off constants; DEFAULT selects which one is active.
 */
package com.prilaren.indie;

public final class Flags {
    public final static Integer ON = 1;

    public final static Integer OFF = 0;

    public final static Integer DEFAULT = OFF;

}
