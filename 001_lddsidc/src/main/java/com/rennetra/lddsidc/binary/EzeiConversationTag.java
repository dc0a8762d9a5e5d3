/*
 * Empty package-private class with no fields or methods.
 */
package com.rennetra.lddsidc.binary;

class EzeiConversationTag {}
