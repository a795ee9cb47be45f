/*
 * Builds a fixed set of string constants and string lists once, when the class is first
 * initialized, and exposes them as public static fields. Each value starts as a byte array that
 * decrypt transforms in place with its own key; the bytes are then decoded as UTF-8 and interned.
 * Single values go into literalA through literalY, grouped values into String arrays, and
 * tag-plus-values pairs into TaggedStrings objects. decrypt walks the data in 4-byte words and
 * then in leftover tail bytes, driving each step through a state variable and a switch, and it can
 * also rewrite bytes of the key it is given.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Only static members: every field is final and assigned once in the static initializer, so the
 * class-initialization rules of the JVM make the finished values visible to any thread that reads
 * them after first access.
 */
public final class StringTable2 {
    /**
     * Twenty-five single constants, literalA to literalY, each filled in the initializer by the
     * same three steps: decrypt its bytes, decode them as UTF-8, then intern the result.
     */
    public static final String literalA;
    public static final String literalB;
    public static final String literalC;
    public static final String literalD;
    public static final String literalE;
    public static final String literalF;
    public static final String literalG;
    public static final String literalH;
    public static final String literalI;
    public static final String literalJ;
    public static final String literalK;
    public static final String literalL;
    public static final String literalM;
    public static final String literalN;
    public static final String literalO;
    public static final String literalP;
    public static final String literalQ;
    public static final String literalR;
    public static final String literalS;
    public static final String literalT;
    public static final String literalU;
    public static final String literalV;
    public static final String literalW;
    public static final String literalX;
    public static final String literalY;

    /**
     * Array sizes are fixed by the initializer: products 10, manufacturers 5, brands 8,
     * stringGroup4 3, stringGroup5 1, stringGroup6 2, devices 9, models 7, hardwareNames 7,
     * fingerprints 4, directories 2. final fixes only the array reference, so an element
     * assignment anywhere would be seen by every reader.
     */
    public static final String[] products;
    public static final String[] manufacturers;
    public static final String[] brands;
    public static final String[] stringGroup4;
    public static final String[] stringGroup5;
    public static final String[] stringGroup6;
    public static final String[] devices;
    public static final String[] models;
    public static final String[] hardwareNames;
    public static final String[] fingerprints;
    /**
     * Eighteen entries, each a tag and a values array; entries 1 to 13 carry between one and six
     * values, while entries 14 to 18 are built with null values, so code that reads them must
     * check for null before iterating.
     */
    public static final TaggedStrings[] namedStringEntries;
    public static final String[] directories;

    static {
        // Every value follows one pattern: a byte array, a decrypt call with a key array, then
        // decoding. decrypt must run first because it changes the array in place, and the String
        // constructor copies whatever bytes the array holds at that moment.
        byte[] literalABytes = {};
        decrypt(literalABytes, new byte[]{});
        // One UTF-8 Charset is reused for every decoding below; the String(byte[], Charset)
        // constructor replaces malformed byte sequences with the replacement character instead of
        // throwing, so a mismatched key yields garbled text rather than an exception.
        Charset charset = StandardCharsets.UTF_8;
        // intern() returns the pooled instance, so equal values across this table and equal string
        // literals elsewhere share one object and can be compared by reference.
        literalA = new String(literalABytes, charset).intern();
        byte[] literalBBytes = {};
        decrypt(literalBBytes, new byte[]{});
        literalB = new String(literalBBytes, charset).intern();
        byte[] literalCBytes = {};
        decrypt(literalCBytes, new byte[]{});
        literalC = new String(literalCBytes, charset).intern();
        byte[] literalDBytes = {};
        decrypt(literalDBytes, new byte[]{});
        literalD = new String(literalDBytes, charset).intern();
        byte[] literalEBytes = {};
        decrypt(literalEBytes, new byte[]{});
        literalE = new String(literalEBytes, charset).intern();
        byte[] literalFBytes = {};
        decrypt(literalFBytes, new byte[]{});
        literalF = new String(literalFBytes, charset).intern();
        byte[] literalGBytes = {};
        decrypt(literalGBytes, new byte[]{});
        literalG = new String(literalGBytes, charset).intern();
        byte[] literalHBytes = {};
        decrypt(literalHBytes, new byte[]{});
        literalH = new String(literalHBytes, charset).intern();
        byte[] literalIBytes = {};
        decrypt(literalIBytes, new byte[]{});
        literalI = new String(literalIBytes, charset).intern();
        byte[] literalJBytes = {};
        decrypt(literalJBytes, new byte[]{});
        literalJ = new String(literalJBytes, charset).intern();
        byte[] literalKBytes = {};
        decrypt(literalKBytes, new byte[]{});
        literalK = new String(literalKBytes, charset).intern();
        byte[] literalLBytes = {};
        decrypt(literalLBytes, new byte[]{});
        literalL = new String(literalLBytes, charset).intern();
        byte[] literalMBytes = {};
        decrypt(literalMBytes, new byte[]{});
        literalM = new String(literalMBytes, charset).intern();
        byte[] literalNBytes = {};
        decrypt(literalNBytes, new byte[]{});
        literalN = new String(literalNBytes, charset).intern();
        byte[] literalOBytes = {};
        decrypt(literalOBytes, new byte[]{});
        literalO = new String(literalOBytes, charset).intern();
        byte[] literalPBytes = {};
        decrypt(literalPBytes, new byte[]{});
        literalP = new String(literalPBytes, charset).intern();
        byte[] literalQBytes = {};
        decrypt(literalQBytes, new byte[]{});
        literalQ = new String(literalQBytes, charset).intern();
        byte[] literalRBytes = {};
        decrypt(literalRBytes, new byte[]{});
        literalR = new String(literalRBytes, charset).intern();
        byte[] literalSBytes = {};
        decrypt(literalSBytes, new byte[]{});
        literalS = new String(literalSBytes, charset).intern();
        byte[] literalTBytes = {};
        decrypt(literalTBytes, new byte[]{});
        literalT = new String(literalTBytes, charset).intern();
        byte[] literalUBytes = {};
        decrypt(literalUBytes, new byte[]{});
        literalU = new String(literalUBytes, charset).intern();
        byte[] literalVBytes = {};
        decrypt(literalVBytes, new byte[]{});
        literalV = new String(literalVBytes, charset).intern();
        byte[] literalWBytes = {};
        decrypt(literalWBytes, new byte[]{});
        literalW = new String(literalWBytes, charset).intern();
        byte[] literalXBytes = {};
        decrypt(literalXBytes, new byte[]{});
        literalX = new String(literalXBytes, charset).intern();
        byte[] literalYBytes = {};
        decrypt(literalYBytes, new byte[]{});
        literalY = new String(literalYBytes, charset).intern();

        // Group values are decoded into locals first and the array is built in one expression, so
        // each array's element order matches the order of the decrypt calls; the last element of
        // every group is decoded inline inside the array initializer.
        byte[] group1Bytes0 = {};
        decrypt(group1Bytes0, new byte[]{});
        String group1Entry0 = new String(group1Bytes0, charset).intern();
        byte[] group1Bytes1 = {};
        decrypt(group1Bytes1, new byte[]{});
        String group1Entry1 = new String(group1Bytes1, charset).intern();
        byte[] group1Bytes2 = {};
        decrypt(group1Bytes2, new byte[]{});
        String group1Entry2 = new String(group1Bytes2, charset).intern();
        byte[] group1Bytes3 = {};
        decrypt(group1Bytes3, new byte[]{});
        String group1Entry3 = new String(group1Bytes3, charset).intern();
        byte[] group1Bytes4 = {};
        decrypt(group1Bytes4, new byte[]{});
        String group1Entry4 = new String(group1Bytes4, charset).intern();
        byte[] group1Bytes5 = {};
        decrypt(group1Bytes5, new byte[]{});
        String group1Entry5 = new String(group1Bytes5, charset).intern();
        byte[] group1Bytes6 = {};
        decrypt(group1Bytes6, new byte[]{});
        String group1Entry6 = new String(group1Bytes6, charset).intern();
        byte[] group1Bytes7 = {};
        decrypt(group1Bytes7, new byte[]{});
        String group1Entry7 = new String(group1Bytes7, charset).intern();
        byte[] group1Bytes8 = {};
        decrypt(group1Bytes8, new byte[]{});
        String group1Entry8 = new String(group1Bytes8, charset).intern();
        byte[] group1Bytes9 = {};
        decrypt(group1Bytes9, new byte[]{});
        products = new String[]{group1Entry0, group1Entry1, group1Entry2, group1Entry3, group1Entry4, group1Entry5, group1Entry6, group1Entry7, group1Entry8, new String(group1Bytes9, charset).intern()};

        byte[] group2Bytes0 = {};
        decrypt(group2Bytes0, new byte[]{});
        String group2Entry0 = new String(group2Bytes0, charset).intern();
        byte[] group2Bytes1 = {};
        decrypt(group2Bytes1, new byte[]{});
        String group2Entry1 = new String(group2Bytes1, charset).intern();
        byte[] group2Bytes2 = {};
        decrypt(group2Bytes2, new byte[]{});
        String group2Entry2 = new String(group2Bytes2, charset).intern();
        byte[] group2Bytes3 = {};
        decrypt(group2Bytes3, new byte[]{});
        String group2Entry3 = new String(group2Bytes3, charset).intern();
        byte[] group2Bytes4 = {};
        decrypt(group2Bytes4, new byte[]{});
        // manufacturers: the four locals plus one inline value, five elements in decrypt order.
        manufacturers = new String[]{group2Entry0, group2Entry1, group2Entry2, group2Entry3, new String(group2Bytes4, charset).intern()};

        byte[] group3Bytes0 = {};
        decrypt(group3Bytes0, new byte[]{});
        String group3Entry0 = new String(group3Bytes0, charset).intern();
        byte[] group3Bytes1 = {};
        decrypt(group3Bytes1, new byte[]{});
        String group3Entry1 = new String(group3Bytes1, charset).intern();
        byte[] group3Bytes2 = {};
        decrypt(group3Bytes2, new byte[]{});
        String group3Entry2 = new String(group3Bytes2, charset).intern();
        byte[] group3Bytes3 = {};
        decrypt(group3Bytes3, new byte[]{});
        String group3Entry3 = new String(group3Bytes3, charset).intern();
        byte[] group3Bytes4 = {};
        decrypt(group3Bytes4, new byte[]{});
        String group3Entry4 = new String(group3Bytes4, charset).intern();
        byte[] group3Bytes5 = {};
        decrypt(group3Bytes5, new byte[]{});
        String group3Entry5 = new String(group3Bytes5, charset).intern();
        byte[] group3Bytes6 = {};
        decrypt(group3Bytes6, new byte[]{});
        String group3Entry6 = new String(group3Bytes6, charset).intern();
        byte[] group3Bytes7 = {};
        decrypt(group3Bytes7, new byte[]{});
        brands = new String[]{group3Entry0, group3Entry1, group3Entry2, group3Entry3, group3Entry4, group3Entry5, group3Entry6, new String(group3Bytes7, charset).intern()};

        byte[] group4Bytes0 = {};
        decrypt(group4Bytes0, new byte[]{});
        String group4Entry0 = new String(group4Bytes0, charset).intern();
        byte[] group4Bytes1 = {};
        decrypt(group4Bytes1, new byte[]{});
        String group4Entry1 = new String(group4Bytes1, charset).intern();
        byte[] group4Bytes2 = {};
        decrypt(group4Bytes2, new byte[]{});
        stringGroup4 = new String[]{group4Entry0, group4Entry1, new String(group4Bytes2, charset).intern()};

        byte[] group5Bytes0 = {};
        decrypt(group5Bytes0, new byte[]{});
        // stringGroup5 holds a single element, decoded directly inside the array initializer with
        // no local.
        stringGroup5 = new String[]{new String(group5Bytes0, charset).intern()};

        byte[] group6Bytes0 = {};
        decrypt(group6Bytes0, new byte[]{});
        String group6Entry0 = new String(group6Bytes0, charset).intern();
        byte[] group6Bytes1 = {};
        decrypt(group6Bytes1, new byte[]{});
        stringGroup6 = new String[]{group6Entry0, new String(group6Bytes1, charset).intern()};

        byte[] group7Bytes0 = {};
        decrypt(group7Bytes0, new byte[]{});
        String group7Entry0 = new String(group7Bytes0, charset).intern();
        byte[] group7Bytes1 = {};
        decrypt(group7Bytes1, new byte[]{});
        String group7Entry1 = new String(group7Bytes1, charset).intern();
        byte[] group7Bytes2 = {};
        decrypt(group7Bytes2, new byte[]{});
        String group7Entry2 = new String(group7Bytes2, charset).intern();
        byte[] group7Bytes3 = {};
        decrypt(group7Bytes3, new byte[]{});
        String group7Entry3 = new String(group7Bytes3, charset).intern();
        byte[] group7Bytes4 = {};
        decrypt(group7Bytes4, new byte[]{});
        String group7Entry4 = new String(group7Bytes4, charset).intern();
        byte[] group7Bytes5 = {};
        decrypt(group7Bytes5, new byte[]{});
        String group7Entry5 = new String(group7Bytes5, charset).intern();
        byte[] group7Bytes6 = {};
        decrypt(group7Bytes6, new byte[]{});
        String group7Entry6 = new String(group7Bytes6, charset).intern();
        byte[] group7Bytes7 = {};
        decrypt(group7Bytes7, new byte[]{});
        String group7Entry7 = new String(group7Bytes7, charset).intern();
        byte[] group7Bytes8 = {};
        decrypt(group7Bytes8, new byte[]{});
        // devices: nine elements, group7Entry0 through group7Entry7 followed by the inline ninth
        // value.
        devices = new String[]{group7Entry0, group7Entry1, group7Entry2, group7Entry3, group7Entry4, group7Entry5, group7Entry6, group7Entry7, new String(group7Bytes8, charset).intern()};

        byte[] group8Bytes0 = {};
        decrypt(group8Bytes0, new byte[]{});
        String group8Entry0 = new String(group8Bytes0, charset).intern();
        byte[] group8Bytes1 = {};
        decrypt(group8Bytes1, new byte[]{});
        String group8Entry1 = new String(group8Bytes1, charset).intern();
        byte[] group8Bytes2 = {};
        decrypt(group8Bytes2, new byte[]{});
        String group8Entry2 = new String(group8Bytes2, charset).intern();
        byte[] group8Bytes3 = {};
        decrypt(group8Bytes3, new byte[]{});
        String group8Entry3 = new String(group8Bytes3, charset).intern();
        byte[] group8Bytes4 = {};
        decrypt(group8Bytes4, new byte[]{});
        String group8Entry4 = new String(group8Bytes4, charset).intern();
        byte[] group8Bytes5 = {};
        decrypt(group8Bytes5, new byte[]{});
        String group8Entry5 = new String(group8Bytes5, charset).intern();
        byte[] group8Bytes6 = {};
        decrypt(group8Bytes6, new byte[]{});
        models = new String[]{group8Entry0, group8Entry1, group8Entry2, group8Entry3, group8Entry4, group8Entry5, new String(group8Bytes6, charset).intern()};

        byte[] group9Bytes0 = {};
        decrypt(group9Bytes0, new byte[]{});
        String group9Entry0 = new String(group9Bytes0, charset).intern();
        byte[] group9Bytes1 = {};
        decrypt(group9Bytes1, new byte[]{});
        String group9Entry1 = new String(group9Bytes1, charset).intern();
        byte[] group9Bytes2 = {};
        decrypt(group9Bytes2, new byte[]{});
        String group9Entry2 = new String(group9Bytes2, charset).intern();
        byte[] group9Bytes3 = {};
        decrypt(group9Bytes3, new byte[]{});
        String group9Entry3 = new String(group9Bytes3, charset).intern();
        byte[] group9Bytes4 = {};
        decrypt(group9Bytes4, new byte[]{});
        String group9Entry4 = new String(group9Bytes4, charset).intern();
        byte[] group9Bytes5 = {};
        decrypt(group9Bytes5, new byte[]{});
        String group9Entry5 = new String(group9Bytes5, charset).intern();
        byte[] group9Bytes6 = {};
        decrypt(group9Bytes6, new byte[]{});
        hardwareNames = new String[]{group9Entry0, group9Entry1, group9Entry2, group9Entry3, group9Entry4, group9Entry5, new String(group9Bytes6, charset).intern()};

        byte[] group10Bytes0 = {};
        decrypt(group10Bytes0, new byte[]{});
        String group10Entry0 = new String(group10Bytes0, charset).intern();
        byte[] group10Bytes1 = {};
        decrypt(group10Bytes1, new byte[]{});
        String group10Entry1 = new String(group10Bytes1, charset).intern();
        byte[] group10Bytes2 = {};
        decrypt(group10Bytes2, new byte[]{});
        String group10Entry2 = new String(group10Bytes2, charset).intern();
        byte[] group10Bytes3 = {};
        decrypt(group10Bytes3, new byte[]{});
        fingerprints = new String[]{group10Entry0, group10Entry1, group10Entry2, new String(group10Bytes3, charset).intern()};

        // Each TaggedStrings entry decodes its tag first, then its values, and hands the values
        // array to the constructor; the array is not touched again in this initializer after
        // construction.
        byte[] entry1TagBytes = {};
        decrypt(entry1TagBytes, new byte[]{});
        String entry1Tag = new String(entry1TagBytes, charset).intern();
        byte[] entry1ValueBytes0 = {};
        decrypt(entry1ValueBytes0, new byte[]{});
        String[] entry1Values = {new String(entry1ValueBytes0, charset).intern()};
        TaggedStrings entry1 = new TaggedStrings(entry1Tag, entry1Values);

        byte[] entry2TagBytes = {};
        decrypt(entry2TagBytes, new byte[]{});
        String entry2Tag = new String(entry2TagBytes, charset).intern();
        byte[] entry2ValueBytes0 = {};
        decrypt(entry2ValueBytes0, new byte[]{});
        String[] entry2Values = {new String(entry2ValueBytes0, charset).intern()};
        TaggedStrings entry2 = new TaggedStrings(entry2Tag, entry2Values);

        byte[] entry3TagBytes = {};
        decrypt(entry3TagBytes, new byte[]{});
        String entry3Tag = new String(entry3TagBytes, charset).intern();
        byte[] entry3ValueBytes0 = {};
        decrypt(entry3ValueBytes0, new byte[]{});
        String[] entry3Values = {new String(entry3ValueBytes0, charset).intern()};
        TaggedStrings entry3 = new TaggedStrings(entry3Tag, entry3Values);

        byte[] entry4TagBytes = {};
        decrypt(entry4TagBytes, new byte[]{});
        String entry4Tag = new String(entry4TagBytes, charset).intern();
        byte[] entry4ValueBytes0 = {};
        decrypt(entry4ValueBytes0, new byte[]{});
        String[] entry4Values = {new String(entry4ValueBytes0, charset).intern()};
        TaggedStrings entry4 = new TaggedStrings(entry4Tag, entry4Values);

        byte[] entry5TagBytes = {};
        decrypt(entry5TagBytes, new byte[]{});
        String entry5Tag = new String(entry5TagBytes, charset).intern();
        byte[] entry5ValueBytes0 = {};
        decrypt(entry5ValueBytes0, new byte[]{});
        String[] entry5Values = {new String(entry5ValueBytes0, charset).intern()};
        TaggedStrings entry5 = new TaggedStrings(entry5Tag, entry5Values);

        byte[] entry6TagBytes = {};
        decrypt(entry6TagBytes, new byte[]{});
        String entry6Tag = new String(entry6TagBytes, charset).intern();
        byte[] entry6ValueBytes0 = {};
        decrypt(entry6ValueBytes0, new byte[]{});
        String[] entry6Values = {new String(entry6ValueBytes0, charset).intern()};
        TaggedStrings entry6 = new TaggedStrings(entry6Tag, entry6Values);

        byte[] entry7TagBytes = {};
        decrypt(entry7TagBytes, new byte[]{});
        String entry7Tag = new String(entry7TagBytes, charset).intern();
        byte[] entry7ValueBytes0 = {};
        decrypt(entry7ValueBytes0, new byte[]{});
        String entry7Value0 = new String(entry7ValueBytes0, charset).intern();
        byte[] entry7ValueBytes1 = {-99};
        decrypt(entry7ValueBytes1, new byte[]{});
        String entry7Value1 = new String(entry7ValueBytes1, charset).intern();
        byte[] entry7ValueBytes2 = {-88};
        decrypt(entry7ValueBytes2, new byte[]{});
        String[] entry7Values = {entry7Value0, entry7Value1, new String(entry7ValueBytes2, charset).intern()};
        TaggedStrings entry7 = new TaggedStrings(entry7Tag, entry7Values);

        byte[] entry8TagBytes = {};
        decrypt(entry8TagBytes, new byte[]{});
        String entry8Tag = new String(entry8TagBytes, charset).intern();
        byte[] entry8ValueBytes0 = {};
        decrypt(entry8ValueBytes0, new byte[]{});
        String entry8Value0 = new String(entry8ValueBytes0, charset).intern();
        byte[] entry8ValueBytes1 = {};
        decrypt(entry8ValueBytes1, new byte[]{});
        String[] entry8Values = {entry8Value0, new String(entry8ValueBytes1, charset).intern()};
        TaggedStrings entry8 = new TaggedStrings(entry8Tag, entry8Values);

        byte[] entry9TagBytes = {};
        decrypt(entry9TagBytes, new byte[]{});
        String entry9Tag = new String(entry9TagBytes, charset).intern();
        byte[] entry9ValueBytes0 = {};
        decrypt(entry9ValueBytes0, new byte[]{});
        String entry9Value0 = new String(entry9ValueBytes0, charset).intern();
        byte[] entry9ValueBytes1 = {};
        decrypt(entry9ValueBytes1, new byte[]{});
        String entry9Value1 = new String(entry9ValueBytes1, charset).intern();
        byte[] entry9ValueBytes2 = {};
        decrypt(entry9ValueBytes2, new byte[]{});
        String entry9Value2 = new String(entry9ValueBytes2, charset).intern();
        byte[] entry9ValueBytes3 = {};
        decrypt(entry9ValueBytes3, new byte[]{});
        String[] entry9Values = {entry9Value0, entry9Value1, entry9Value2, new String(entry9ValueBytes3, charset).intern()};
        TaggedStrings entry9 = new TaggedStrings(entry9Tag, entry9Values);

        byte[] entry10TagBytes = {};
        decrypt(entry10TagBytes, new byte[]{});
        String entry10Tag = new String(entry10TagBytes, charset).intern();
        byte[] entry10ValueBytes0 = {};
        decrypt(entry10ValueBytes0, new byte[]{});
        String entry10Value0 = new String(entry10ValueBytes0, charset).intern();
        byte[] entry10ValueBytes1 = {};
        decrypt(entry10ValueBytes1, new byte[]{});
        String entry10Value1 = new String(entry10ValueBytes1, charset).intern();
        byte[] entry10ValueBytes2 = {};
        decrypt(entry10ValueBytes2, new byte[]{});
        String[] entry10Values = {entry10Value0, entry10Value1, new String(entry10ValueBytes2, charset).intern()};
        TaggedStrings entry10 = new TaggedStrings(entry10Tag, entry10Values);

        byte[] entry11TagBytes = {};
        decrypt(entry11TagBytes, new byte[]{});
        String entry11Tag = new String(entry11TagBytes, charset).intern();
        byte[] entry11ValueBytes0 = {};
        decrypt(entry11ValueBytes0, new byte[]{});
        String[] entry11Values = {new String(entry11ValueBytes0, charset).intern()};
        TaggedStrings entry11 = new TaggedStrings(entry11Tag, entry11Values);

        byte[] entry12TagBytes = {};
        decrypt(entry12TagBytes, new byte[]{});
        String entry12Tag = new String(entry12TagBytes, charset).intern();
        byte[] entry12ValueBytes0 = {};
        decrypt(entry12ValueBytes0, new byte[]{});
        String entry12Value0 = new String(entry12ValueBytes0, charset).intern();
        byte[] entry12ValueBytes1 = {};
        decrypt(entry12ValueBytes1, new byte[]{});
        String entry12Value1 = new String(entry12ValueBytes1, charset).intern();
        byte[] entry12ValueBytes2 = {};
        decrypt(entry12ValueBytes2, new byte[]{});
        String entry12Value2 = new String(entry12ValueBytes2, charset).intern();
        byte[] entry12ValueBytes3 = {};
        decrypt(entry12ValueBytes3, new byte[]{});
        String[] entry12Values = {entry12Value0, entry12Value1, entry12Value2, new String(entry12ValueBytes3, charset).intern()};
        TaggedStrings entry12 = new TaggedStrings(entry12Tag, entry12Values);

        byte[] entry13TagBytes = {};
        decrypt(entry13TagBytes, new byte[]{});
        String entry13Tag = new String(entry13TagBytes, charset).intern();
        byte[] entry13ValueBytes0 = {};
        decrypt(entry13ValueBytes0, new byte[]{});
        String entry13Value0 = new String(entry13ValueBytes0, charset).intern();
        byte[] entry13ValueBytes1 = {};
        decrypt(entry13ValueBytes1, new byte[]{});
        String entry13Value1 = new String(entry13ValueBytes1, charset).intern();
        byte[] entry13ValueBytes2 = {};
        decrypt(entry13ValueBytes2, new byte[]{});
        String entry13Value2 = new String(entry13ValueBytes2, charset).intern();
        byte[] entry13ValueBytes3 = {};
        decrypt(entry13ValueBytes3, new byte[]{});
        String entry13Value3 = new String(entry13ValueBytes3, charset).intern();
        byte[] entry13ValueBytes4 = {};
        decrypt(entry13ValueBytes4, new byte[]{});
        String entry13Value4 = new String(entry13ValueBytes4, charset).intern();
        byte[] entry13ValueBytes5 = {};
        decrypt(entry13ValueBytes5, new byte[]{});
        String[] entry13Values = {entry13Value0, entry13Value1, entry13Value2, entry13Value3, entry13Value4, new String(entry13ValueBytes5, charset).intern()};
        TaggedStrings entry13 = new TaggedStrings(entry13Tag, entry13Values);

        // Entries 14 to 18 get only a tag; their values argument is null rather than an empty
        // array.
        byte[] entry14TagBytes = {};
        decrypt(entry14TagBytes, new byte[]{});
        String entry14Tag = new String(entry14TagBytes, charset).intern();
        TaggedStrings entry14 = new TaggedStrings(entry14Tag, null);
        byte[] entry15TagBytes = {};
        decrypt(entry15TagBytes, new byte[]{});
        String entry15Tag = new String(entry15TagBytes, charset).intern();
        TaggedStrings entry15 = new TaggedStrings(entry15Tag, null);
        byte[] entry16TagBytes = {};
        decrypt(entry16TagBytes, new byte[]{});
        String entry16Tag = new String(entry16TagBytes, charset).intern();
        TaggedStrings entry16 = new TaggedStrings(entry16Tag, null);
        byte[] entry17TagBytes = {};
        decrypt(entry17TagBytes, new byte[]{});
        String entry17Tag = new String(entry17TagBytes, charset).intern();
        TaggedStrings entry17 = new TaggedStrings(entry17Tag, null);
        byte[] entry18TagBytes = {};
        decrypt(entry18TagBytes, new byte[]{});
        String entry18Tag = new String(entry18TagBytes, charset).intern();
        // Array order is entry1 through entry18, with entry18 constructed inline, so positions in
        // namedStringEntries follow the entry numbers minus one.
        namedStringEntries = new TaggedStrings[]{entry1, entry2, entry3, entry4, entry5, entry6, entry7, entry8, entry9, entry10, entry11, entry12, entry13, entry14, entry15, entry16, entry17, new TaggedStrings(entry18Tag, null)};

        byte[] group11Bytes0 = {};
        decrypt(group11Bytes0, new byte[]{});
        String group11Entry0 = new String(group11Bytes0, charset).intern();
        byte[] group11Bytes1 = {};
        decrypt(group11Bytes1, new byte[]{});
        // directories: two values, assembled the same way as the other groups.
        directories = new String[]{group11Entry0, new String(group11Bytes1, charset).intern()};
    }

    // Transforms data in place using key; the control flow is flattened into a state machine.
    public static void decrypt(byte[] data, byte[] key) {
        // With an empty key the method returns before any index is read and data is left
        // unchanged. The keyBytes reads whose indices are computed in this method (offset, offset
        // + 2, offset + 3 and length - remaining) match buffer positions, so a key shorter than
        // data makes them throw ArrayIndexOutOfBoundsException.
        if (key.length == 0) return;
        // source aliases data and buffer is later set to source, so every write to buffer lands in
        // the caller's array; the method returns nothing.
        byte[] source = data;
        // keyBytes and buffer stay null until case 1548321255 assigns key and source to them; the
        // word and tail cases dereference both.
        byte[] keyBytes = null;
        // remaining counts tail bytes still to handle after the whole words, offset is the start
        // of the current word, and tailIndex is the distance back from the end of the tail byte
        // being handled.
        int remaining = 0;
        int offset = 0;
        int tailIndex = 0;
        // Only this starting value is fixed; each case then chooses the next state, and every case
        // that ends with break reaches the reassignment after the switch.
        int state = 1180709023;
        byte[] buffer = null;
        while (true) {
            // This expression equals state << 24: when bit 24 is set the first product is
            // 0x1000000 * state and the second is zero, and when it is clear the first is zero and
            // the second is state * 0x1000000.
            int masked = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            // masked holds the low 8 bits of state moved to the top and shifted holds the other 24
            // bits moved down, so the two never share a set bit.
            int shifted = state >>> 8;
            int flag = 1;
            int mixed = IntSum.sum(shifted, masked, 1, -1 - shifted | -1 - masked);
            // (x ^ C) + (x & C) * 2 equals x + C, because XOR is the sum without carries and the
            // doubled AND supplies the carries; scrambled is mixed + 0xf3f8baed with int
            // wraparound.
            int scrambled = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            // 814310662 is the int negation of 0xcf769afa, so this is scrambled + 0xcf769afa - 2 *
            // (scrambled & 0xcf769afa), which equals scrambled ^ 0xcf769afa; the case labels are
            // compared against that XOR.
            switch (scrambled - 814310662 - (scrambled & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        int length = buffer.length;
                        // 0 - (0 - remaining) is remaining, and (length & ~rem) * 2 - (length ^
                        // rem) is length - rem, so the read below is keyBytes[length - remaining];
                        // with length 7 and remaining 3 it reads index 4.
                        int rem = 0 - (0 - remaining);
                        double keyValue = keyBytes[(length & ~rem) * 2 - (length ^ rem)];
                        // Every comparison with NaN is false, so the ternary yields 1 whatever
                        // keyValue is; 1 <= -1 is false, flag stays 1, and the next state is
                        // 1565752577. The array read above still throws if the key is too short.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        // tailIndex takes the current count of remaining tail bytes, which the
                        // byte-level cases below use as the distance back from the end of buffer.
                        tailIndex = remaining;
                        continue;
                    }
                case -870579640:
                    {
                        // offset is always a multiple of 4, so offset | 0xfffffffc is -4 and
                        // index3 = offset - 1 + 4 = offset + 3; with offset 8 it is 11.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = keyBytes[index3];
                        // keyHigh is a sign-extended byte, and the same bit-24 split used on state
                        // makes keyTop equal keyHigh << 24, keeping only its low 8 bits, now in
                        // bits 24 to 31.
                        int keyTop = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        // -1 - offset is ~offset, whose two low bits are set when offset is a
                        // multiple of 4, so ~offset | 0xfffffffd is -1 and index2 = offset + 2.
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        // keyByte2 is 0 to 255, so bit 16 of ~keyByte2 is always set and the
                        // product is keyByte2 << 16; keyLow below is keyByte1 << 8 by the same
                        // reasoning.
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        // Every bit of (keyMid & 0xb46b5cf6) | keyTop is also set in the left
                        // operand, so the subtraction clears those bits without borrows, and the
                        // outer NOT leaves exactly keyMid | keyTop; the constant cancels out.
                        int keyUpper = ~((0xb46b5cf6 | ~keyMid | keyTop) - (keyMid & 0xb46b5cf6 | keyTop));
                        int index1 = IntSumMinus.combine(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        // a + b - (a & b) is a | b, and the byte at offset is then placed into the
                        // low 8 bits, which keyLow and keyUpper leave clear, so keyWord is the
                        // four key bytes read little-endian: bytes 0x11, 0x22, 0x33, 0x44 at
                        // offset, index1, index2 and index3 give 0x44332211.
                        int keyWord = (keyLow + keyUpper - (keyLow & keyUpper) & ~keyByte0) + keyByte0;
                        byte dataHigh = buffer[index3];
                        int dataTop = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        // Same construction as keyUpper with a different constant, giving dataMid
                        // | dataTop.
                        int dataUpper = ~((dataTop | (~dataMid | 0xaf2f3113)) - (dataMid & 0xaf2f3113 | dataTop));
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = IntSum.sum(dataLow, dataUpper, 1, -1 - dataLow | -1 - dataUpper);
                        // -1 - x is ~x, so this adds buffer[offset] & ~dataPartial to dataPartial,
                        // supplying the low bits of the data word from the byte at offset.
                        int dataWord = dataPartial - 1 - (~(buffer[offset] & 0xff) | dataPartial);
                        double keyWordValue = keyWord;
                        // The NaN comparison always yields 1 and 1 >>> 31 is 0, so shiftedKey is
                        // keyWord unchanged.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // Same identity as in the dispatch: adjustedKey is keyWord + 0xe715d017
                        // with int wraparound.
                        int adjustedKey = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        // a + b - 2 * (a & b) equals a ^ b, so result is dataWord XORed with
                        // adjustedKey.
                        int result = adjustedKey + dataWord - (adjustedKey & dataWord) * 2;
                        // The result is stored back low byte first: bits 0 to 7 go to offset, 8 to
                        // 15 to index1, 16 to 23 to index2 and 24 to 31 to index3, the same
                        // positions the data word was read from, so the word is rewritten in
                        // place.
                        buffer[offset] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // (offset ^ 4) + (offset & 4) * 2 equals offset + 4, so each pass moves to
                        // the next word: 0, 4, 8 and so on.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int tail = LengthMixer.mix(buffer.length, 4, 0, 0);
                        long position = offset;
                        // (length & ~tail) * 2 - (length ^ tail) equals length - tail; if tail
                        // were 2 in a 10-byte buffer, limit is 8, so words start at 0 and 4 and
                        // the loop stops once offset reaches 8.
                        long limit = (length & ~tail) * 2 - (length ^ tail);
                        // The three-way compare gives -1, 0 or 1, and >>> 31 & 1 is 1 only for -1,
                        // so this tests position < limit: state 1910359311 handles another word,
                        // otherwise the break leads to the follow-up state after the switch.
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // remaining is the number of bytes after the last whole word, 0 to 3 since
                        // a length is never negative; a 10-byte buffer gives 2.
                        remaining = buffer.length % 4;
                        long remainderValue = remaining;
                        long threshold = 1;
                        // Same sign trick as the word loop: below is 1 only when remaining < 1,
                        // that is when there is no tail, which selects state 986083301; any tail
                        // selects -1138188205 instead.
                        int below = (remainderValue < threshold ? -1 : remainderValue == threshold ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = buffer.length;
                        // The target and source positions come from helper calls, and the write
                        // below stores into keyBytes, so this case changes the caller's key array
                        // as well as reading it.
                        int negTail = 0 - tailIndex;
                        int target = ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negTail, -4, 1, length), negTail * 3, 1);
                        byte current = keyBytes[target];
                        int otherLength = buffer.length;
                        int tailPos = 0 - negTail;
                        int combined = tailPos | otherLength;
                        byte other = keyBytes[ReverseArithmeticOps.subtractProductAdd(tailPos, 2, combined, otherLength ^ tailPos ^ combined)];
                        // (a ^ b) + 2 * (a & b) equals a + b, so the key byte at target becomes
                        // current + other truncated to a byte; 0xF0 and 0x20 give 0x10.
                        keyBytes[target] = (byte) ((byte) (other ^ current) + (byte) (2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                // The only normal way out of the while loop; each break inside the switch leaves
                // only the switch, not the loop.
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = buffer.length;
                        // negTail is -tailIndex, so length + negTail is the tail position length -
                        // tailIndex; with length 10 and tailIndex 2 that is index 8.
                        int negTail = 0 - tailIndex;
                        int secondLength = buffer.length;
                        int invNegTail = ~negTail;
                        byte dataByte = buffer[(secondLength | negTail) - (0xd8e528c6 & invNegTail & secondLength) + ((0xd8e528c6 | negTail) & secondLength)];
                        int thirdLength = buffer.length;
                        // len ^ ~negTail equals -(len ^ negTail) - 1, so this index simplifies to
                        // 2 * (len | negTail) - (len ^ negTail), which is len + negTail, the same
                        // position the write below uses.
                        byte keyByte = keyBytes[(thirdLength ^ invNegTail) + (thirdLength | negTail) * 2 + 1];
                        // (k - d) + 2 * (~k & d) equals k ^ d, so the byte stored is the key byte
                        // XORed with dataByte, truncated to 8 bits.
                        buffer[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) (keyByte - dataByte)
                                + (byte) (2 * (byte) (~keyByte & dataByte)));
                        // ~t + 2t equals t - 1, so remaining becomes one less than the tail
                        // position just handled; tailIndex 2 gives 1.
                        remaining = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long threshold = 2;
                        // below is 1 when tailIndex < 2, meaning the byte just written sat at
                        // length - 1, the last tail byte, and selects 986083301; otherwise the
                        // state is -1138188205, the same one chosen when a tail exists.
                        int below = (position < threshold ? -1 : position == threshold ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        int length = data.length;
                        // rem is data.length % 4, and (length & ~rem) - (~length & rem) equals
                        // length - rem, the bytes covered by whole words; it is 0 only when data
                        // is shorter than 4 bytes, which clears flag.
                        int rem = 0 - (0 - data.length % 4);
                        if ((length & ~rem) - (~length & rem) <= 0) {
                            flag = 0;
                        }
                        // With at least one whole word the next state is 1910359311, the one the
                        // word loop uses for each word; otherwise it goes straight to 1621215041,
                        // the state the word loop reaches when it ends.
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        // These assignments run on both paths, so keyBytes, buffer and offset 0
                        // are in place before any word or tail case reads them.
                        keyBytes = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            // Cases that end with break, and any state value with no matching label, land here and
            // move to state 1621215041.
            state = 1621215041;
        }
    }
}
