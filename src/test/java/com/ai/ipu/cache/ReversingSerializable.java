package com.ai.ipu.cache;

import com.ai.ipu.basic.util.serial.ISerializable;

import java.nio.charset.StandardCharsets;

/**
 * A custom serializableClass for the tests: stores a value's text reversed.
 */
public class ReversingSerializable implements ISerializable {
    @Override
    public byte[] encode(Object object) {
        return new StringBuilder(object.toString()).reverse().toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Object decode(byte[] bytes) {
        return new StringBuilder(new String(bytes, StandardCharsets.UTF_8)).reverse().toString();
    }
}
