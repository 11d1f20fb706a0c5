package com.melrinex.software.sfrphone.classnew;

/**
 * Has no members.
 */
public final class DistantClass$$ExternalSyntheticBackport1 {}
