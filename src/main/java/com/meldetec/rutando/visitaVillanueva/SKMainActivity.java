/*
 * Gives the app its own main activity, with all behaviour inherited from MainActivity.
 */
package com.meldetec.rutando.visitaVillanueva;

import app.config2.MainActivity;

public class SKMainActivity extends MainActivity
{
}
