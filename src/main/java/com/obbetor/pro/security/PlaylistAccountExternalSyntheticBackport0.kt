/*
 * Declares an empty class with no members, parameters or behavior.
 */
package com.obbetor.pro.security

class `PlaylistAccount$$ExternalSyntheticBackport0`
