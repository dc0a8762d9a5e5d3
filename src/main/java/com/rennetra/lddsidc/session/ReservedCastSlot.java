/*
 * Declares an empty package-private class with no members.
 */
package com.rennetra.lddsidc.session;

class ReservedCastSlot {
}
