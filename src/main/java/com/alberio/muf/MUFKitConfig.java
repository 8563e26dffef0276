package com.alberio.muf;

/**
 * Base class of kit configurations passed to MUFEngine.registKit; a kit may be given null.
 */
public class MUFKitConfig {
}
