package com.melrinex.software.sfrphone.filesdop;

/**
 * Empty final class with no members.
 */
public final class DocsProtokolHtml$$ExternalSyntheticBackport0 {
}
