/*
 * Declares an empty class with no members, constructor or behaviour.
 */
package ro.s21.pos.ui.startup

class StartupUiStateExternalSyntheticBackport0
