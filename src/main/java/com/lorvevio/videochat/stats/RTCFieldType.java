package com.lorvevio.videochat.stats;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an RTCStatsReport field that takes the stats value named value() from reports of kind type().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface RTCFieldType {

    String type();

    String value();
}
