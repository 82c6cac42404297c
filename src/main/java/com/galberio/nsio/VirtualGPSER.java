package com.galberio.nsio;

/**
 * A GPSER UPS served by the card itself. NetMan only declares a field of it (ENABLE_VIRTUALGPSER
 * is false), so it holds nothing.
 */
public class VirtualGPSER {
}
