/*
 * Loads a table of records from a big-endian DataInputStream into parallel arrays, one array per
 * field, so row i of every array describes the same record. The stream starts with an int record
 * count, then each record holds a short id, a UTF name, nineteen shorts and two UTF strings, read
 * strictly in that order.
 */
package unnamed;

import java.io.DataInputStream;

public final class DataTable {
    private int count;
    private short[] ids;
    public String[] names;
    public short[] kinds;
    public short[] targets;
    public short[] costs;
    public short[] values;
    public short[] shortColumnE;
    public short[] shortColumnF;
    public short[] shortColumnG;
    public short[] shortColumnH;
    public short[] shortColumnI;
    public short[] shortColumnJ;
    public short[] shortColumnK;
    public short[] shortColumnL;
    public short[] shortColumnM;
    public short[] shortColumnN;
    public short[] shortColumnO;
    public short[] shortColumnP;
    public short[] shortColumnQ;
    private short[] shortColumnT;
    public short[] shortColumnR;
    public String[] descriptions;
    public String[] textColumnC;

    /**
     * Any read failure is caught and printed; arrays already allocated keep the rows read so far,
     * and later rows stay 0 or null. If the count itself cannot be read, or is negative, the
     * arrays stay null.
     */
    public DataTable(DataInputStream stream) {
        try {
            // The count also fixes the length of every array; a count of 0 gives empty arrays and
            // reads no records.
            this.count = stream.readInt();
            int size = this.count;
            this.ids = new short[size];
            this.names = new String[size];
            this.kinds = new short[size];
            this.targets = new short[size];
            this.costs = new short[size];
            this.values = new short[size];
            this.shortColumnE = new short[size];
            this.shortColumnF = new short[size];
            this.shortColumnG = new short[size];
            this.shortColumnH = new short[size];
            this.shortColumnI = new short[size];
            this.shortColumnJ = new short[size];
            this.shortColumnK = new short[size];
            this.shortColumnL = new short[size];
            this.shortColumnM = new short[size];
            this.shortColumnN = new short[size];
            this.shortColumnO = new short[size];
            this.shortColumnP = new short[size];
            this.shortColumnQ = new short[size];
            this.shortColumnT = new short[size];
            this.shortColumnR = new short[size];
            this.descriptions = new String[size];
            this.textColumnC = new String[size];

            // one record per row, fields in stream order
            for(int row = 0; row < this.count; ++row) {
                // Each short is two bytes; readUTF reads a two-byte length and then modified UTF-8
                // bytes.
                this.ids[row] = stream.readShort();
                this.names[row] = stream.readUTF();
                this.kinds[row] = stream.readShort();
                this.targets[row] = stream.readShort();
                this.costs[row] = stream.readShort();
                this.values[row] = stream.readShort();
                this.shortColumnE[row] = stream.readShort();
                this.shortColumnF[row] = stream.readShort();
                this.shortColumnG[row] = stream.readShort();
                this.shortColumnH[row] = stream.readShort();
                this.shortColumnI[row] = stream.readShort();
                this.shortColumnJ[row] = stream.readShort();
                this.shortColumnK[row] = stream.readShort();
                this.shortColumnL[row] = stream.readShort();
                this.shortColumnM[row] = stream.readShort();
                this.shortColumnN[row] = stream.readShort();
                this.shortColumnO[row] = stream.readShort();
                this.shortColumnP[row] = stream.readShort();
                this.shortColumnQ[row] = stream.readShort();
                // shortColumnT comes before shortColumnR in the stream, so these two reads must
                // stay in this order to keep the later fields aligned.
                this.shortColumnT[row] = stream.readShort();
                this.shortColumnR[row] = stream.readShort();
                // The two closing strings of a record; a mismatch in any earlier field shifts
                // these reads onto the wrong bytes.
                this.descriptions[row] = stream.readUTF();
                this.textColumnC[row] = stream.readUTF();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
