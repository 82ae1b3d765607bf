package org.drareria.core;

/**
 * The program's core of one till (AppView.getAppCore). Nothing asks it for anything yet.
 */
public class AppCore {
}
