/*
 * Lists the library's log and error messages as enum constants, each pairing a java.util.logging
 * level with a printf-style template. dfESPlibrary.logMessage passes a constant's template and the
 * caller's arguments to String.format, re-decodes the result as UTF-8, logs it at the constant's
 * level and returns the text, which callers such as the date parsers wrap in a dfESPException.
 * Each constant's placeholders define the argument list its callers must pass, in order and by
 * type.
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import java.util.logging.Level;

/**
 * A new message is a new constant with a level and a template, placed before the closing
 * semicolon.
 */
public enum dfESPmessages {
   
      /**
       * Every template starts with "%s: " for the reporting method's name; String.format fills
       * placeholders left to right, so Server_0010 with "dfESPlibrary::parseTsDateFormat()", "x",
       * 3, "f" gives "dfESPlibrary::parseTsDateFormat(): conversion of parsed field <x> failed for
       * datafield[3] in delimited event <f>". A %d given a String throws
       * IllegalFormatConversionException, too few arguments throw MissingFormatArgumentException,
       * and extra ones are ignored.
       */
      Server_0001        (Level.SEVERE, "%s: Event cannot be constructed when %d datavars are passed but schema requires %d fields")
    , Server_0002        (Level.SEVERE, "%s: Could not convert java string to UTF8, exception: %s")
    , Server_0003        (Level.SEVERE, "%s: Could not convert UTF8 string to java string: %s")
    , Server_0004        (Level.SEVERE, "%s: Serialized buffer size %d is not what is expected: %d")
    , Server_0005        (Level.SEVERE, "%s: Bad magic number for event block deserialization")
    , Server_0006        (Level.SEVERE, "%s: Bad magic number in event read from file")
    , Server_0007        (Level.SEVERE, "%s: could not split <field name>:<field type> at ':' delimiter: [%s]")
    , Server_0008        (Level.SEVERE, "%s: delimited parser returned null parsing the %s in delimited event <%s>")
    , Server_0009        (Level.SEVERE, "%s: Invalid %s when converting delimited event <%s>")
    , Server_0010        (Level.SEVERE, "%s: conversion of parsed field <%s> failed for datafield[%d] in delimited event <%s>")
    , PubSub_0001        (Level.SEVERE, "%s: Bad port %d")
    , PubSub_0007        (Level.SEVERE, "%s: %s, %s")
    , PubSub_0008        (Level.WARNING, "%s: %s, %s")
    , PubSub_0012        (Level.SEVERE, "%s: NULL event pointer")
    , PubSub_0014        (Level.SEVERE, "%s: Parameter %s is null")
    , PubSub_0019        (Level.SEVERE, "%s: Invalid URL %s, section %s")
    , PubSub_0022        (Level.SEVERE, "%s: Client is not connected")
    , PubSub_0023        (Level.SEVERE, "%s: Client is not a publisher")
    , PubSub_0030        (Level.SEVERE, "%s: Magic number mismatch")
    , PubSub_0035        (Level.SEVERE, "%s: Invalid URL %s, project not found on server")
    , PubSub_0036        (Level.SEVERE, "%s: Invalid URL %s, continuous query not found on server")
    , PubSub_0037        (Level.SEVERE, "%s: Invalid URL %s, window not found on server")
    , PubSub_0038        (Level.SEVERE, "%s: Invalid URL %s, window not enabled for subscribers on server")
    , PubSub_0039        (Level.SEVERE, "%s: Serialized data too large, size = %d")
    , PubSub_0041        (Level.SEVERE, "%s: Caught interruptedException: %s")
    , PubSub_0043        (Level.SEVERE, "%s: Could not open config file %s")
    , PubSub_0044        (Level.SEVERE, "%s: Incomplete config file %s")
    , PubSub_0045        (Level.SEVERE, "%s: Invalid config file entry %s")
    , PubSub_0046        (Level.WARNING, "%s: Unknown event block ID %d")
    , PubSub_0047        (Level.INFO, "%s: Guaranteed Delivery client connected on publisher port %d")
    , PubSub_0048        (Level.SEVERE, "%s: Duplicate event block ID %d")
    , PubSub_0049        (Level.WARNING, "%s: Number of required Guaranteed Delivery subscribers is %d, number connected is %d")
    , PubSub_0050        (Level.WARNING, "%s: Guaranteed Delivery subscriber could not connect to host %s port %s")
    , PubSub_0051        (Level.WARNING, "%s: Unknown Guaranteed Delivery publisher, host = %d, port = %d")
    , PubSub_0052        (Level.SEVERE, "%s: Guaranteed Delivery subscriber has no publishers")
    , PubSub_0053        (Level.SEVERE, "%s: Guaranteed Delivery publisher has no ID map")
    , PubSub_0054        (Level.SEVERE, "%s: Guaranteed Delivery subscriber has exhausted its connection retries (%d)")
    , PubSub_0055        (Level.SEVERE, "%s: Client is not started")
    , PubSub_0056        (Level.SEVERE, "%s: Client is connected")
    , PubSub_0057        (Level.SEVERE, "%s: %s services is not initialized")
    , PubSub_0058        (Level.INFO, "%s: SSL: %s")
    , PubSub_0059        (Level.SEVERE, "%s: Authentication error: %s")
    , PubSub_0060        (Level.SEVERE, "%s: Invalid URL %s, window is not a source window")
    , PubSub_0061        (Level.SEVERE, "%s: ESP client library is not initialized")
    , Adapter_0001       (Level.SEVERE, "%s: Decryption error: %s")
    , Adapter_0002       (Level.SEVERE, "%s: Configuration error: %s")
    , Adapter_0003       (Level.SEVERE, "%s: Handler error: %s")
    , Adapter_0004       (Level.SEVERE, "%s: Query failed: %s")
    , Adapter_0005       (Level.SEVERE, "%s: %s")
    , Adapter_0006       (Level.INFO, "%s: %s")
    , Adapter_0007       (Level.WARNING, "%s: %s")
    , Adapter_0008       (Level.INFO, "%s: Adapter of type %s has new state: %s")
    , Adapter_0009       (Level.INFO, "%s: Watching zookeeper node %s")
    , Adapter_0010       (Level.INFO, "%s: Created zookeeper node %s")
    , Adapter_0011       (Level.INFO, "%s: Zookeeper watcher event: state = %s, path = %s")
    , Adapter_0012       (Level.SEVERE, "%s: Could not find buffered message, id = %s")
    , Adapter_0013       (Level.INFO, "%s: Hot failover state switched to %s")
    , Adapter_0014       (Level.INFO, "%s: Standby taking over, last message id = %s")
    , Adapter_0015       (Level.INFO, "%s: Standby sending buffered messages, last message id = %s, current message id = %s")
    , Adapter_0016       (Level.INFO, "%s: Standby synced, current message id = %s")
    , Adapter_0017       (Level.SEVERE, "%s: Standby taking over, last message id = %s")
    , Adapter_0018       (Level.SEVERE, "%s: Could not create event block: %s")
    ;
   
   /**
    * Each constant is built once when the enum class loads, with its level and template taken from
    * the list above.
    */
   dfESPmessages(Level l, String m) { level = l; msg = m;}
   /**
    * Compared by the Logger against the level set in dfESPlibrary.clientInitialize; a message
    * below it is not logged, though logMessage still returns the formatted text.
    */
   public Level level;
   /**
    * Used directly as the String.format pattern, so a literal percent sign in new text must be
    * written as %%.
    */
   public String msg;
}
