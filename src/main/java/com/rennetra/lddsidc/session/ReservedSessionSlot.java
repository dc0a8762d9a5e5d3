/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.rennetra.lddsidc.session;

class ReservedSessionSlot {
}
