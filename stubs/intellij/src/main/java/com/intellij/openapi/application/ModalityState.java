// Stand-in for the IDE's API: when a queued Runnable may run (the stand-in has no modal dialogs).
package com.intellij.openapi.application;

public final class ModalityState {
    private static final ModalityState NON_MODAL = new ModalityState(), ANY = new ModalityState();

    private ModalityState() {}

    public static ModalityState nonModal() { return NON_MODAL; }

    public static ModalityState any() { return ANY; }
}
