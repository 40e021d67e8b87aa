/*
 * Gives the app its own help activity, with all behaviour inherited from HelpActivity.
 */
package com.meldetec.rutando.visitaVillanueva;

import app.config2.HelpActivity;

public class SKHelpActivity extends HelpActivity
{
}
