package com.mirivo.fiscalprinter;

public class FiscalResponse {
    private String[] keys;
    private String[] values;
    /**
     * Count of filled slots; keys and values share indexes below it.
     */
    private int size = 0;

    public FiscalResponse(int count) {
        keys = new String[count];
        values = new String[count];
    }

    public String get(String key) {
        for (int i = 0; i < size; i++) {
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
        if (size == keys.length)
            return false;

        // Check whether the key is already persent. and try to update key value.
        for (int i = 0; i < size; i++) {
            if (keys[i].equals(key)) {
                keys[i] = key;
                values[i] = value;
                return true;
            }
        }

        // Put value with new key.
        keys[size] = key;
        values[size] = value;
        size++;
        return true;
    }

    public int count() {
        return size;
    }

    public String[] getKeys() {
        // With no entries this returns null, not an empty array.
        if (size > 0) {
            String[] array = new String[size];
            System.arraycopy(keys, 0, array, 0, size);
            return array;
        }
        return null;
    }

    public String[] getValues() {
        if (size > 0) {
            String[] array = new String[size];
            System.arraycopy(values, 0, array, 0, size);
            return array;
        }
        return null;
    }

    public boolean contains(String key) {
        // A key stored with a null value reports false here.
        return get(key) != null;
    }

}
