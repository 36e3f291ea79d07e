/*
 * Turns WebRTC StatsReport objects into a flat set of string statistics held on one RTCStatsReport
 * instance. parseStatsReport sorts each report by its type and id into send-ssrc, receive-ssrc,
 * bandwidth-estimate or candidate-pair handling, and the ssrc handlers split further into audio
 * and video. Each handler first copies the report's name/value pairs into a map.
 * mapFieldToInstance then uses the RTCFieldType annotations to copy matching keys into fields by
 * reflection, and the handler adds derived values such as bitrates. The bitrate trackers are
 * instance state kept between calls, so they receive a series of byte counts only when one
 * instance parses successive reports, and a field missing from a later report keeps its earlier
 * value.
 */
package com.lorvevio.videochat.stats;

import android.os.SystemClock;

import com.lorvevio.core.helper.Lo;
import com.lorvevio.videochat.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.webrtc.StatsReport;

@SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal"})
public class RTCStatsReport {
    // The type constants only tag fields and are compared with equals against the fieldType
    // argument of mapFieldToInstance, so their text matters only for matching one another, never
    // for matching a stats key.
    private static final String VIDEO_SEND_TYPE = "video_send";
    private static final String VIDEO_RCV_TYPE = "video_rcv";
    private static final String AUDIO_SEND_TYPE = "audio_send";
    private static final String AUDIO_RCV_TYPE = "audio_rcv";
    private static final String CONNECTION_TYPE = "connextion";
    private static final String BWE_TYPE = "bwe";

    // Each annotated field pairs a group tag with a stats key. The same key may appear under
    // several tags: "packetsSent" is used by the connection, video-send and audio-send groups, and
    // only the tag passed in decides which field receives it.
    @RTCFieldType(type = CONNECTION_TYPE, value = "googRemoteCandidateType")
    private String remoteCandidateType;
    // Unannotated fields like this one are never touched by mapFieldToInstance; the parse methods
    // fill them from a tracker or from a converted number.
    private String connectionReceivedBitrate;
    // This tracker lasts for the life of the instance. Each time an active pair is parsed,
    // parseConnectionStatsReport feeds it the cumulative bytesReceived count and then reads its
    // value back into the string above.
    private RTCBitrateTracker connectionReceivedBitrateTracker = new RTCBitrateTracker();
    private String connectionSendBitrate;
    private RTCBitrateTracker connectionSendBitrateTracker = new RTCBitrateTracker();
    @RTCFieldType(type = CONNECTION_TYPE, value = "googRtt")
    private String connectionRoundTripTime;
    @RTCFieldType(type = CONNECTION_TYPE, value = "googLocalCandidateType")
    private String localCandidateType;
    @RTCFieldType(type = CONNECTION_TYPE, value = "googTransportType")
    private String transportType;
    @RTCFieldType(type = CONNECTION_TYPE, value = "googActiveConnection")
    private String transportConnectionIsActive;
    @RTCFieldType(type = CONNECTION_TYPE, value = "googReadable")
    private String readableIceRequest;
    @RTCFieldType(type = CONNECTION_TYPE, value = "googWritable")
    private String writableIceRequest;
    @RTCFieldType(type = CONNECTION_TYPE, value = "packetsSent")
    private String packetsSent;
    @RTCFieldType(type = CONNECTION_TYPE, value = "packetsDiscardedOnSend")
    private String packetsDiscardedOnSend;
    @RTCFieldType(type = CONNECTION_TYPE, value = "localCandidateId")
    private String localCandidateID;
    @RTCFieldType(type = CONNECTION_TYPE, value = "googChannelId")
    private String channelID;
    @RTCFieldType(type = CONNECTION_TYPE, value = "googLocalAddress")
    private String localAddress;
    @RTCFieldType(type = CONNECTION_TYPE, value = "googRemoteAddress")
    private String remoteAddress;

    // These four are set only by parseBweStatsReport, each from a raw number passed through
    // getDoubleBitrateValue.
    private String actualEncodingBitrate;
    private String availableReceiveBandwidth;
    private String availableSendBandwidth;
    private String targetEncodingBitrate;
    // Copied from the "bweforvideo" report as raw strings, without the formatting given to the
    // four fields above.
    @RTCFieldType(type = BWE_TYPE, value = "googBucketDelay")
    private String bucketDelay;
    @RTCFieldType(type = BWE_TYPE, value = "googRetransmitBitrate")
    private String retransmitBitrate;
    @RTCFieldType(type = BWE_TYPE, value = "googTransmitBitrate")
    private String transmitBitrate;

    // Video-send fields are filled only when parseSendSsrcStatsReport routes a report to
    // parseVideoSendStatsReport.
    @RTCFieldType(type = VIDEO_SEND_TYPE, value = "packetsLost")
    private String videoSendPacketsLost;
    @RTCFieldType(type = VIDEO_SEND_TYPE, value = "packetsSent")
    private String videoSendPacketsSent;
    @RTCFieldType(type = VIDEO_SEND_TYPE, value = "googEncodeUsagePercent")
    private String videoSendEncodeUsagePercent;
    @RTCFieldType(type = VIDEO_SEND_TYPE, value = "googTrackId")
    private String videoSendTrackID;
    // Not read from the report; it is replaced with videoSendBitrateTracker's value after every
    // video send report.
    private String videoSendBitrate;
    private RTCBitrateTracker videoSendBitrateTracker = new RTCBitrateTracker();
    @RTCFieldType(type = VIDEO_SEND_TYPE, value = "googAvgEncodeMs")
    private String videoSendEncodeMs;
    @RTCFieldType(type = VIDEO_SEND_TYPE, value = "googFrameRateInput")
    private String videoSendInputFps;
    @RTCFieldType(type = VIDEO_SEND_TYPE, value = "googFrameHeightInput")
    private String videoSendInputHeight;
    @RTCFieldType(type = VIDEO_SEND_TYPE, value = "googFrameWidthInput")
    private String videoSendInputWidth;
    @RTCFieldType(type = VIDEO_SEND_TYPE, value = "googCodecName")
    private String videoSendCodec;
    @RTCFieldType(type = VIDEO_SEND_TYPE, value = "googFrameRateSent")
    private String videoSendFps;
    @RTCFieldType(type = VIDEO_SEND_TYPE, value = "googFrameHeightSent")
    private String videoSendHeight;
    @RTCFieldType(type = VIDEO_SEND_TYPE, value = "googFrameWidthSent")
    private String videoSendWidth;
    @RTCFieldType(type = VIDEO_SEND_TYPE, value = "googNacksReceived")
    private String videoSendNacksReceived;
    @RTCFieldType(type = VIDEO_SEND_TYPE, value = "googPlisReceived")
    private String videoSendPlisReceived;
    @RTCFieldType(type = VIDEO_SEND_TYPE, value = "googViewLimitedResolution")
    private String videoSendViewLimitedResolution;
    @RTCFieldType(type = VIDEO_SEND_TYPE, value = "googCpuLimitedResolution")
    private String videoSendCpuLimitedResolution;

    // Video-receive fields are filled only from receive reports that carry googFrameWidthReceived.
    @RTCFieldType(type = VIDEO_RCV_TYPE, value = "googDecodeMs")
    private String videoReceivedDecodeMs;
    @RTCFieldType(type = VIDEO_RCV_TYPE, value = "googFrameRateDecoded")
    private String videoReceivedDecodedFps;
    @RTCFieldType(type = VIDEO_RCV_TYPE, value = "googFrameRateOutput")
    private String videoReceivedOutputFps;
    private String videoReceivedBitrate;
    private RTCBitrateTracker videoReceivedBitrateTracker = new RTCBitrateTracker();
    @RTCFieldType(type = VIDEO_RCV_TYPE, value = "googFrameRateReceived")
    private String videoReceivedFps;
    @RTCFieldType(type = VIDEO_RCV_TYPE, value = "googFrameHeightReceived")
    private String videoReceivedHeight;
    @RTCFieldType(type = VIDEO_RCV_TYPE, value = "googFrameWidthReceived")
    private String videoReceivedWidth;

    // The audio trackers are separate from the video and connection ones, so byte counts from
    // different streams never mix in one tracker.
    private RTCBitrateTracker audioReceivedBitrateTracker = new RTCBitrateTracker();
    private RTCBitrateTracker audioSendBitrateTracker = new RTCBitrateTracker();
    private String audioSendBitrate;
    // Audio-send and audio-receive fields are interleaved here; their tag, not their position,
    // decides which handler fills them.
    @RTCFieldType(type = AUDIO_SEND_TYPE, value = "audioInputLevel")
    private String audioSendInputLevel;
    @RTCFieldType(type = AUDIO_RCV_TYPE, value = "audioOutputLevel")
    private String audioReceiveOutputLevel;
    @RTCFieldType(type = AUDIO_SEND_TYPE, value = "bytesSent")
    private String audioSendBytesSent;
    @RTCFieldType(type = AUDIO_SEND_TYPE, value = "packetsLost")
    private String audioSendPacketsLost;
    @RTCFieldType(type = AUDIO_SEND_TYPE, value = "packetsSent")
    private String audioSendPacketsSent;
    @RTCFieldType(type = AUDIO_SEND_TYPE, value = "googCodecName")
    private String audioSendCodec;
    @RTCFieldType(type = AUDIO_SEND_TYPE, value = "googTrackId")
    private String audioSendTrackID;
    @RTCFieldType(type = AUDIO_SEND_TYPE, value = "googEchoCancellationQualityMin")
    private String audioSendEchoCancellationQualityMin;
    @RTCFieldType(type = AUDIO_SEND_TYPE, value = "googEchoCancellationEchoDelayMedian")
    private String audioSendEchoCancellationEchoDelayMedian;
    @RTCFieldType(type = AUDIO_SEND_TYPE, value = "googEchoCancellationEchoDelayStdDev")
    private String audioSendEchoCancellationEchoDelayStdDev;
    @RTCFieldType(type = AUDIO_SEND_TYPE, value = "googEchoCancellationReturnLoss")
    private String audioSendEchoCancellationReturnLoss;
    @RTCFieldType(type = AUDIO_SEND_TYPE, value = "googEchoCancellationReturnLossEnhancement")
    private String audioSendEchoCancellationReturnLossEnhancement;
    @RTCFieldType(type = AUDIO_SEND_TYPE, value = "googJitterReceived")
    private String audioSendJitterReceived;
    @RTCFieldType(type = AUDIO_RCV_TYPE, value = "googCurrentDelayMs")
    private String audioReceivedCurrentDelay;
    @RTCFieldType(type = AUDIO_RCV_TYPE, value = "packetsLost")
    private String audioReceivedPacketsLost;
    @RTCFieldType(type = AUDIO_RCV_TYPE, value = "packetsReceived")
    private String audioReceivedPacketsReceived;
    @RTCFieldType(type = AUDIO_RCV_TYPE, value = "googTrackId")
    private String audioReceivedTrackId;
    @RTCFieldType(type = AUDIO_RCV_TYPE, value = "googSpeechExpandRate")
    private String audioReceivedExpandRate;
    // Holds the audio receive tracker's value, refreshed only by parseAudioRecvStatsReport.
    private String audioReceivedBitrate;
    @RTCFieldType(type = AUDIO_RCV_TYPE, value = "googCodecName")
    private String audioReceivedCodec;

    // All string fields start null and the field initializers build the trackers, so getters
    // return null until a report of the matching kind has been parsed.
    public RTCStatsReport() {
    }

    // Copies every report value whose annotated stats key and type match into the target's fields.
    public static void mapFieldToInstance(Map<String, String> map, String fieldType, RTCStatsReport target) {
        Lo.g("mapFieldToInstance");
        Class statsClass = RTCStatsReport.class;
        // Walks every declared field of RTCStatsReport, including the constants and trackers; only
        // fields carrying RTCFieldType go further, and each is written on its own, so the order of
        // fields does not matter.
        for (Field field : statsClass.getDeclaredFields()) {
            RTCFieldType annotation = field.getAnnotation(RTCFieldType.class);
            if (annotation != null) {
                // The map lookup runs before the type check. A key missing from the map leaves the
                // field holding its old value, which is kept rather than cleared. Example: with
                // fieldType AUDIO_SEND_TYPE and a map holding "packetsSent"="120", only
                // audioSendPacketsSent becomes "120"; packetsSent and videoSendPacketsSent are
                // skipped because their tags differ.
                String value = map.get(annotation.value());
                if (value != null && annotation.type().equals(fieldType)) {
                    ReflectionUtils.setObjectField(field, target, value);
                }
            }
        }
    }

    public void parseStatsReport(StatsReport report) {
        Lo.g("parseStatsReport");
        // type and id are dereferenced with equals and contains, so a report with a null type, or
        // a null id on a branch that reads it, throws NullPointerException.
        String type = report.type;
        String id = report.id;

        // An ssrc report must also have "ssrc" in its id. "send" is tested before "recv", so an id
        // containing both goes to the send path, and an ssrc id with neither is dropped. Example:
        // type "ssrc" with id "ssrc_1234_recv" goes to parseRecvSsrcStatsReport.
        if (type.equals("ssrc") && id.contains("ssrc")) {
            if (id.contains("send")) {
                parseSendSsrcStatsReport(report);
            } else if (id.contains("recv")) {
                parseRecvSsrcStatsReport(report);
            }
        } else if (id.equals("bweforvideo")) {
            parseBweStatsReport(report);
        } else if (type.equals("googCandidatePair")) {
            parseConnectionStatsReport(report);
        }
    }


    // Every getter returns the stored string as is, or null if it was never set. Bitrate getters
    // return tracker or formatter output, not report text.
    public String getRemoteCandidateType() {
        return remoteCandidateType;
    }

    // Holds connectionReceivedBitrateTracker's value after the last active candidate pair, not a
    // raw byte count.
    public String getConnectionReceivedBitrate() {
        return connectionReceivedBitrate;
    }

    public String getConnectionRoundTripTime() {
        return connectionRoundTripTime;
    }

    public String getConnectionSendBitrate() {
        return connectionSendBitrate;
    }

    public String getLocalCandidateType() {
        return localCandidateType;
    }

    public String getTransportType() {
        return transportType;
    }

    // When set through parseConnectionStatsReport this only ever holds "true", because inactive
    // pairs return before any mapping.
    public String getTransportConnectionIsActive() {
        return transportConnectionIsActive;
    }

    public String getReadableIceRequest() {
        return readableIceRequest;
    }

    public String getWritableIceRequest() {
        return writableIceRequest;
    }

    public String getPacketsSent() {
        return packetsSent;
    }

    public String getPacketsDiscardedOnSend() {
        return packetsDiscardedOnSend;
    }

    public String getLocalCandidateID() {
        return localCandidateID;
    }

    public String getChannelID() {
        return channelID;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    // Returns the formatted string from getDoubleBitrateValue; only a "bweforvideo" report sets
    // it.
    public String getActualEncodingBitrate() {
        return actualEncodingBitrate;
    }

    public String getAvailableReceiveBandwidth() {
        return availableReceiveBandwidth;
    }

    public String getAvailableSendBandwidth() {
        return availableSendBandwidth;
    }

    public String getTargetEncodingBitrate() {
        return targetEncodingBitrate;
    }

    public String getBucketDelay() {
        return bucketDelay;
    }

    public String getRetransmitBitrate() {
        return retransmitBitrate;
    }

    public String getTransmitBitrate() {
        return transmitBitrate;
    }

    public String getVideoSendPacketsLost() {
        return videoSendPacketsLost;
    }

    public String getVideoSendPacketsSent() {
        return videoSendPacketsSent;
    }

    public String getVideoSendEncodeUsagePercent() {
        return videoSendEncodeUsagePercent;
    }

    public String getVideoSendTrackID() {
        return videoSendTrackID;
    }

    public String getVideoSendEncodeMs() {
        return videoSendEncodeMs;
    }

    public String getVideoSendInputFps() {
        return videoSendInputFps;
    }

    public String getVideoSendInputHeight() {
        return videoSendInputHeight;
    }

    public String getVideoSendInputWidth() {
        return videoSendInputWidth;
    }

    public String getVideoSendCodec() {
        return videoSendCodec;
    }

    // Set from videoSendBitrateTracker after each video send report.
    public String getVideoSendBitrate() {
        return videoSendBitrate;
    }

    public String getVideoSendFps() {
        return videoSendFps;
    }

    public String getVideoSendHeight() {
        return videoSendHeight;
    }

    public String getVideoSendWidth() {
        return videoSendWidth;
    }

    public String getVideoSendNacksReceived() {
        return videoSendNacksReceived;
    }

    public String getVideoSendPlisReceived() {
        return videoSendPlisReceived;
    }

    public String getVideoSendViewLimitedResolution() {
        return videoSendViewLimitedResolution;
    }

    public String getVideoSendCpuLimitedResolution() {
        return videoSendCpuLimitedResolution;
    }

    public String getVideoReceivedDecodeMs() {
        return videoReceivedDecodeMs;
    }

    public String getVideoReceivedDecodedFps() {
        return videoReceivedDecodedFps;
    }

    public String getVideoReceivedOutputFps() {
        return videoReceivedOutputFps;
    }

    // Set from videoReceivedBitrateTracker, only by receive reports that carry
    // googFrameWidthReceived.
    public String getVideoReceivedBitrate() {
        return videoReceivedBitrate;
    }

    public String getVideoReceivedFps() {
        return videoReceivedFps;
    }

    public String getVideoReceivedHeight() {
        return videoReceivedHeight;
    }

    public String getVideoReceivedWidth() {
        return videoReceivedWidth;
    }

    // Set from audioSendBitrateTracker by parseAudioSendStatsReport.
    public String getAudioSendBitrate() {
        return audioSendBitrate;
    }

    public String getAudioSendInputLevel() {
        return audioSendInputLevel;
    }

    public String getAudioReceiveOutputLevel() {
        return audioReceiveOutputLevel;
    }

    public String getAudioSendBytesSent() {
        return audioSendBytesSent;
    }

    public String getAudioSendPacketsLost() {
        return audioSendPacketsLost;
    }

    public String getAudioSendPacketsSent() {
        return audioSendPacketsSent;
    }

    public String getAudioSendCodec() {
        return audioSendCodec;
    }

    public String getAudioSendTrackID() {
        return audioSendTrackID;
    }

    public String getAudioSendEchoCancellationQualityMin() {
        return audioSendEchoCancellationQualityMin;
    }

    public String getAudioSendEchoCancellationEchoDelayMedian() {
        return audioSendEchoCancellationEchoDelayMedian;
    }

    public String getAudioSendEchoCancellationEchoDelayStdDev() {
        return audioSendEchoCancellationEchoDelayStdDev;
    }

    public String getAudioSendEchoCancellationReturnLoss() {
        return audioSendEchoCancellationReturnLoss;
    }

    public String getAudioSendEchoCancellationReturnLossEnhancement() {
        return audioSendEchoCancellationReturnLossEnhancement;
    }

    public String getAudioSendJitterReceived() {
        return audioSendJitterReceived;
    }

    public String getAudioReceivedCurrentDelay() {
        return audioReceivedCurrentDelay;
    }

    public String getAudioReceivedPacketsLost() {
        return audioReceivedPacketsLost;
    }

    public String getAudioReceivedPacketsReceived() {
        return audioReceivedPacketsReceived;
    }

    public String getAudioReceivedTrackId() {
        return audioReceivedTrackId;
    }

    public String getAudioReceivedExpandRate() {
        return audioReceivedExpandRate;
    }

    // Set from audioReceivedBitrateTracker by parseAudioRecvStatsReport.
    public String getAudioReceivedBitrate() {
        return audioReceivedBitrate;
    }

    public String getAudioReceivedCodec() {
        return audioReceivedCodec;
    }

    @Override
    public String toString() {
        // Lists every string field, with unset ones shown as 'null'. The trackers and the type
        // constants are left out, so tracker state cannot be seen here.
        return "RTCStatsReport{" +
                "connectionReceivedBitrate='" + connectionReceivedBitrate + '\'' +
                ", connectionRoundTripTime='" + connectionRoundTripTime + '\'' +
                ", connectionSendBitrate='" + connectionSendBitrate + '\'' +
                ", localCandidateType='" + localCandidateType + '\'' +
                ", remoteCandidateType='" + remoteCandidateType + '\'' +
                ", transportType='" + transportType + '\'' +
                ", transportConnectionIsActive='" + transportConnectionIsActive + '\'' +
                ", readableIceRequest='" + readableIceRequest + '\'' +
                ", writableIceRequest='" + writableIceRequest + '\'' +
                ", packetsSent='" + packetsSent + '\'' +
                ", packetsDiscardedOnSend='" + packetsDiscardedOnSend + '\'' +
                ", localCandidateID='" + localCandidateID + '\'' +
                ", channelID='" + channelID + '\'' +
                ", localAddress='" + localAddress + '\'' +
                ", remoteAddress='" + remoteAddress + '\'' +
                ", actualEncodingBitrate='" + actualEncodingBitrate + '\'' +
                ", availableReceiveBandwidth='" + availableReceiveBandwidth + '\'' +
                ", availableSendBandwidth='" + availableSendBandwidth + '\'' +
                ", targetEncodingBitrate='" + targetEncodingBitrate + '\'' +
                ", bucketDelay='" + bucketDelay + '\'' +
                ", retransmitBitrate='" + retransmitBitrate + '\'' +
                ", transmitBitrate='" + transmitBitrate + '\'' +
                ", videoSendPacketsLost='" + videoSendPacketsLost + '\'' +
                ", videoSendPacketsSent='" + videoSendPacketsSent + '\'' +
                ", videoSendEncodeUsagePercent='" + videoSendEncodeUsagePercent + '\'' +
                ", videoSendTrackID='" + videoSendTrackID + '\'' +
                ", videoSendEncodeMs='" + videoSendEncodeMs + '\'' +
                ", videoSendInputFps='" + videoSendInputFps + '\'' +
                ", videoSendInputHeight='" + videoSendInputHeight + '\'' +
                ", videoSendInputWidth='" + videoSendInputWidth + '\'' +
                ", videoSendCodec='" + videoSendCodec + '\'' +
                ", videoSendBitrate='" + videoSendBitrate + '\'' +
                ", videoSendFps='" + videoSendFps + '\'' +
                ", videoSendHeight='" + videoSendHeight + '\'' +
                ", videoSendWidth='" + videoSendWidth + '\'' +
                ", videoSendNacksReceived='" + videoSendNacksReceived + '\'' +
                ", videoSendPlisReceived='" + videoSendPlisReceived + '\'' +
                ", videoSendViewLimitedResolution='" + videoSendViewLimitedResolution + '\'' +
                ", videoSendCpuLimitedResolution='" + videoSendCpuLimitedResolution + '\'' +
                ", videoReceivedDecodeMs='" + videoReceivedDecodeMs + '\'' +
                ", videoReceivedDecodedFps='" + videoReceivedDecodedFps + '\'' +
                ", videoReceivedOutputFps='" + videoReceivedOutputFps + '\'' +
                ", videoReceivedBitrate='" + videoReceivedBitrate + '\'' +
                ", videoReceivedFps='" + videoReceivedFps + '\'' +
                ", videoReceivedHeight='" + videoReceivedHeight + '\'' +
                ", videoReceivedWidth='" + videoReceivedWidth + '\'' +
                ", audioSendBitrate='" + audioSendBitrate + '\'' +
                ", audioSendInputLevel='" + audioSendInputLevel + '\'' +
                ", audioReceiveOutputLevel='" + audioReceiveOutputLevel + '\'' +
                ", audioSendBytesSent='" + audioSendBytesSent + '\'' +
                ", audioSendPacketsLost='" + audioSendPacketsLost + '\'' +
                ", audioSendPacketsSent='" + audioSendPacketsSent + '\'' +
                ", audioSendCodec='" + audioSendCodec + '\'' +
                ", audioSendTrackID='" + audioSendTrackID + '\'' +
                ", audioSendEchoCancellationQualityMin='" + audioSendEchoCancellationQualityMin + '\'' +
                ", audioSendEchoCancellationEchoDelayMedian='" + audioSendEchoCancellationEchoDelayMedian + '\'' +
                ", audioSendEchoCancellationEchoDelayStdDev='" + audioSendEchoCancellationEchoDelayStdDev + '\'' +
                ", audioSendEchoCancellationReturnLoss='" + audioSendEchoCancellationReturnLoss + '\'' +
                ", audioSendEchoCancellationReturnLossEnhancement='" + audioSendEchoCancellationReturnLossEnhancement + '\'' +
                ", audioSendJitterReceived='" + audioSendJitterReceived + '\'' +
                ", audioReceivedCurrentDelay='" + audioReceivedCurrentDelay + '\'' +
                ", audioReceivedPacketsLost='" + audioReceivedPacketsLost + '\'' +
                ", audioReceivedPacketsReceived='" + audioReceivedPacketsReceived + '\'' +
                ", audioReceivedTrackId='" + audioReceivedTrackId + '\'' +
                ", audioReceivedExpandRate='" + audioReceivedExpandRate + '\'' +
                ", audioReceivedBitrate='" + audioReceivedBitrate + '\'' +
                ", audioReceivedCodec='" + audioReceivedCodec + '\'' +
                '}';
    }

    // Handles the "bweforvideo" report: the annotated BWE fields are copied as raw strings, then
    // four bandwidth and encoder values are converted to numbers and formatted.
    private void parseBweStatsReport(StatsReport report) {
        Lo.g("parseBweStatsReport");
        Map<String, String> map = getReportMap(report);
        mapFieldToInstance(map, BWE_TYPE, this);

        // Double.valueOf throws NullPointerException if a key is absent and NumberFormatException
        // if its text is not a number. The assignments run in order, so a failure on one leaves
        // the later ones unchanged while the earlier ones keep their new values.
        availableSendBandwidth = getDoubleBitrateValue(map.get("googAvailableSendBandwidth"));
        availableReceiveBandwidth = getDoubleBitrateValue(map.get("googAvailableReceiveBandwidth"));
        actualEncodingBitrate = getDoubleBitrateValue(map.get("googActualEncBitrate"));
        targetEncodingBitrate = getDoubleBitrateValue(map.get("googTargetEncBitrate"));
    }

    // Builds a name-to-value map from the report's values. If a name repeats, the last value wins;
    // a report with no values gives an empty map, on which every lookup returns null.
    private Map<String, String> getReportMap(StatsReport report) {
        Map<String, String> reportMap = new HashMap<String, String>();
        for (StatsReport.Value value : report.values) {
            reportMap.put(value.name, value.value);
        }
        return reportMap;
    }

    // Parses the raw string as a double and hands it to RTCBitrateTracker's static formatter; a
    // null argument makes Double.valueOf throw NullPointerException.
    private String getDoubleBitrateValue(String value) {
        return RTCBitrateTracker.bitrateStringForBitrate(Double.valueOf(value));
    }

    // Only pairs whose googActiveConnection is exactly the string "true" are used. The check is
    // case-sensitive and a missing key counts as inactive, so an inactive pair leaves every
    // connection field from the last active pair in place.
    private void parseConnectionStatsReport(StatsReport report) {
        Lo.g("parseConnectionStatsReport");
        Map<String, String> map = getReportMap(report);

        // This local shadows the field of the same name; the field is written only by the
        // mapFieldToInstance call below.
        String transportConnectionIsActive = map.get("googActiveConnection");
        if (!("true".equals(transportConnectionIsActive))) {
            return;
        }
        mapFieldToInstance(map, CONNECTION_TYPE, this);

        // bytesReceived is parsed with Integer.valueOf, which throws NumberFormatException for a
        // missing key or for a count above 2147483647. The received tracker is updated before the
        // sent one, so such a failure leaves the send tracker without this report's count.
        String key = "bytesReceived";
        String bytesReceivedValueString = map.get(key);
        int bytesReceivedValue = Integer.valueOf(bytesReceivedValueString);
        connectionReceivedBitrateTracker.updateBitrate(bytesReceivedValue);
        // The string read back is whatever the tracker reports after this update, not the raw byte
        // count.
        connectionReceivedBitrate = connectionReceivedBitrateTracker.getValue();


        key = "bytesSent";
        String bytesSentValueString = map.get(key);
        int bytesSentValue = Integer.valueOf(bytesSentValueString);
        connectionSendBitrateTracker.updateBitrate(bytesSentValue);
        connectionSendBitrate = connectionSendBitrateTracker.getValue();
    }


    // Receive reports are told apart by googFrameWidthReceived: present means video; anything
    // else, including a report with no values, goes to audio.
    private void parseRecvSsrcStatsReport(StatsReport report) {
        Lo.g("parseRecvSsrcStatsReport");
        Map<String, String> map = getReportMap(report);
        String frameWidthReceived = map.get("googFrameWidthReceived");
        if (frameWidthReceived != null) {
            parseVideoRecvStatsReport(map);
        } else {
            parseAudioRecvStatsReport(map);
        }

    }

    private void parseAudioRecvStatsReport(Map<String, String> map) {
        Lo.g("parseAudioRecvStatsReport");
        // Annotated audio-receive fields are copied first. A missing bytesReceived therefore makes
        // Integer.valueOf throw only after those fields are written, and audioReceivedBitrate
        // keeps its previous value.
        mapFieldToInstance(map, AUDIO_RCV_TYPE, this);

        String audioReceivedBitrateValue = map.get("bytesReceived");
        int audioReceivedBitrateValueInt = Integer.valueOf(audioReceivedBitrateValue);
        audioReceivedBitrateTracker.updateBitrate(audioReceivedBitrateValueInt);
        audioReceivedBitrate = audioReceivedBitrateTracker.getValue();
    }

    private void parseVideoRecvStatsReport(Map<String, String> map) {
        Lo.g("parseVideoRecvStatsReport");
        // Mirrors the audio path with the video-receive tag and its own tracker; the same ordering
        // means the video fields are updated even if bytesReceived fails to parse.
        mapFieldToInstance(map, VIDEO_RCV_TYPE, this);

        String videoReceivedBitrateValue = map.get("bytesReceived");
        int videoReceivedBitrateValueInt = Integer.valueOf(videoReceivedBitrateValue);
        videoReceivedBitrateTracker.updateBitrate(videoReceivedBitrateValueInt);
        videoReceivedBitrate = videoReceivedBitrateTracker.getValue();
    }

    private void parseSendSsrcStatsReport(StatsReport report) {
        Lo.g("parseSendSsrcStatsReport");
        Map<String, String> map = getReportMap(report);
        // A null track id takes the audio branch, as does any id without the video marker.
        String trackID = map.get("googTrackId");
        // Send reports are told apart by track id: the video track carries "ARDAMSv0"
        if (trackID != null && trackID.contains("ARDAMSv0")) {
            parseVideoSendStatsReport(report);
        } else {
            parseAudioSendStatsReport(report);
        }
    }

    private void parseAudioSendStatsReport(StatsReport report) {

        Map<String, String> map = getReportMap(report);

        Lo.g("parseAudioSendStatsReport: report=" + map.toString());

        // The two uptime readings bracket the field mapping and tracker update, and their
        // difference in milliseconds is passed on at the end; uptimeMillis never moves backwards,
        // so the difference is never negative.
        long startTime = SystemClock.uptimeMillis();

        mapFieldToInstance(map, AUDIO_SEND_TYPE, this);

        String audioSendBitrateValue = map.get("bytesSent");
        // A missing bytesSent throws NumberFormatException after the annotated audio-send fields
        // were written, leaving audioSendBitrate from the previous report.
        int audioSendValueInt = Integer.valueOf(audioSendBitrateValue);
        audioSendBitrateTracker.updateBitrate(audioSendValueInt);
        audioSendBitrate = audioSendBitrateTracker.getValue();
        long endTime = SystemClock.uptimeMillis();

        Lo.g("time measure=" + (endTime - startTime));
    }

    // Follows the same steps as parseAudioSendStatsReport, with the video-send tag and
    // videoSendBitrateTracker.
    private void parseVideoSendStatsReport(StatsReport report) {
        Map<String, String> map = getReportMap(report);

        Lo.g("parseVideoSendStatsReport: report=" + map.toString());

        long startTime = SystemClock.uptimeMillis();
        mapFieldToInstance(map, VIDEO_SEND_TYPE, this);

        String videoSendBitrateValue = map.get("bytesSent");
        // bytesSent must be present and fit in an int; otherwise Integer.valueOf throws here,
        // after the video-send fields are already mapped.
        Integer videoSendBitrateValueInt = Integer.valueOf(videoSendBitrateValue);
        videoSendBitrateTracker.updateBitrate(videoSendBitrateValueInt);
        videoSendBitrate = videoSendBitrateTracker.getValue();

        long endTime = SystemClock.uptimeMillis();
        Lo.g("time measure=" + (endTime - startTime));
    }
}
