package com.lorvevio.chat.decorator;

import com.lorvevio.chat.Consts;
import com.lorvevio.core.interfaces.ObjectDecorator;

/**
 * Turns a custom-data field name into its request key: "color" gives "data[color]".
 */
public class ParamDecorator implements ObjectDecorator<String> {

    /**
     * args are ignored; only value fills the prefix pattern's placeholder.
     */
    @Override
    public String decorate(String value, Object... args) {
        return String.format(Consts.DIALOG_DATA_PREFIX, value);
    }
}
