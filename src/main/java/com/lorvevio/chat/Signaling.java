package com.lorvevio.chat;

// Marker interface.
public interface Signaling {
}
