package com.lorvevio.videochat;

public class RTCTypes {

    /**
     * Whether a call carries video or voice only; sent with the call offer.
     */
    public enum ConferenceType {
        /**
         * The names go over the wire as callType and are read back with valueOf, so both sides
         * must use the same names.
         */
        CONFERENCE_TYPE_VIDEO,
        CONFERENCE_TYPE_AUDIO
    }
}
