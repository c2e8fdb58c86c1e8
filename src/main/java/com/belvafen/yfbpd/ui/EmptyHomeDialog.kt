/*
 * Declares a class with no members, state or behaviour.
 */
package com.belvafen.yfbpd.ui

class EmptyHomeDialog
