/*
 * Declares a second empty class, also without members or behaviour.
 */
package ro.s21.pos.data.local

class AmefAgentSettingsExternalSyntheticBackport1
