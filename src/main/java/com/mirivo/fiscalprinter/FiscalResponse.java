package com.mirivo.fiscalprinter;

public class FiscalResponse {
    private String[] keys;
    private String[] values;
    /**
     * Count of filled slots; keys and values share indexes below it.
     */
    private int capacity = 0;

    public FiscalResponse(int count) {
        keys = new String[count];
        values = new String[count];
    }

    public String get(String key) {
        for (int i = 0; i < capacity; i++) {
            if (keys[i].equals(key))
                return values[i];
        }
        return null;
    }

    /**
     * When every slot is used this returns false even for a key already present, since this check
     * runs before the update loop.
     */
    public boolean put(String key, String value) {
        // Check whether the response array is full and overwite is not allowed.
        if (capacity == keys.length)
            return false;

        // Check whether the key is already persent. and try to update key value.
        for (int i = 0; i < capacity; i++) {
            if (keys[i].equals(key)) {
                keys[i] = key;
                values[i] = value;
                return true;
            }
        }

        // Put value with new key.
        keys[capacity] = key;
        values[capacity] = value;
        capacity++;
        return true;
    }

    public int count() {
        return capacity;
    }

    public String[] getKeys() {
        // With no entries this returns null, not an empty array.
        if (capacity > 0) {
            String[] array = new String[capacity];
            System.arraycopy(keys, 0, array, 0, capacity);
            return array;
        }
        return null;
    }

    public String[] getValues() {
        if (capacity > 0) {
            String[] array = new String[capacity];
            System.arraycopy(values, 0, array, 0, capacity);
            return array;
        }
        return null;
    }

    public boolean contains(String key) {
        // A key stored with a null value reports false here.
        return get(key) != null;
    }

}
