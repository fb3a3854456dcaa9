/*
 * Separate entry point that hands its arguments unchanged to the JavaFX application's main.
 */
package com.belvolin;

public class Launcher
{
    public static void main(String[] args)
    {
        BelvoLin.main(args);
    }
}
