/*
 * Declares an empty class with no fields, constructor parameters or methods.
 */
package ro.s21.pos.amef

class AmefJobExternalSyntheticBackport0
