/*
 * Describes a record layout: field count, key count, names, types, key flags, serialization to
 * text, and index mappings between external and internal field order.
 */
package com.ralnoro.esp.api.server;

import java.util.ArrayList;

public interface schema {
    public int getNumFields();
    public int getNumKeyFields();
    public ArrayList<String> getNames();
    public ArrayList<datavar.FieldTypes> getTypes();
    public ArrayList<Boolean> getKeys();
    public ArrayList<Integer> getExt2Intperm();
    public ArrayList<Integer> getInt2Extperm();
    public String serialize();
    public Integer int2extIndex(int internal_index);
    public Integer ext2intIndex(int external_index);
};
