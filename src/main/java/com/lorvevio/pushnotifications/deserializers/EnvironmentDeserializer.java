/*
 * Maps a JSON string to a LorvevioEnvironment by matching it against each constant's caption. Any
 * caption that matches no constant yields DEVELOPMENT.
 */
package com.lorvevio.pushnotifications.deserializers;

import com.lorvevio.pushnotifications.model.LorvevioEnvironment;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class EnvironmentDeserializer implements JsonDeserializer<LorvevioEnvironment>{
    @Override
    public LorvevioEnvironment deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        LorvevioEnvironment[] envs = LorvevioEnvironment.values();
        // The DEVELOPMENT default is returned untouched when the loop finds no equal caption. For
        // example, a caption spelled in a different case does not match, because equals is
        // case-sensitive.
        LorvevioEnvironment environment = LorvevioEnvironment.DEVELOPMENT;
        for (LorvevioEnvironment env : envs){
            if (env.getCaption().equals(json.getAsString())){
                environment = env;
                break;
            }
        }
        return environment;
    }
}
