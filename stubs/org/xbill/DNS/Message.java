/*
 * Stands in for the modified dnsjava's Message (that fork is not served), written from its
 * callers; dnsjava 2.1.7 serves the rest of the package, Header and Record among it.
 */
package org.xbill.DNS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A DNS message: a header and the question, answer, authority and additional sections.
 */
public class Message {
    private Header header;
    private final List<List<Record>> sections = new ArrayList<>();

    public Message() {
        header = new Header();
        for (int section = 0; section < 4; section++) sections.add(new ArrayList<Record>());
    }

    public Message(byte[] wire) throws IOException {
        this(new DNSInput(wire));
    }

    /** Reads a message from the input's current position. */
    public Message(DNSInput in) throws IOException {
        this();
        header = new Header(in);
        for (int section = 0; section < 4; section++) {
            for (int i = 0; i < header.getCount(section); i++) sections.get(section).add(Record.fromWire(in, section));
        }
    }

    /** A query for the record's name, type and class, with recursion desired. */
    public static Message newQuery(Record question) {
        Message query = new Message();
        query.header.setOpcode(Opcode.QUERY);
        query.header.setFlag(Flags.RD);
        query.addRecord(question, Section.QUESTION);
        return query;
    }

    public Header getHeader() {
        return header;
    }

    /** Takes the header's id, flags, opcode and rcode; its counts follow this message's sections. */
    public void setHeader(Header header) {
        this.header = header;
        for (int section = 0; section < 4; section++) header.setCount(section, sections.get(section).size());
    }

    public void addRecord(Record record, int section) {
        sections.get(section).add(record);
        header.incCount(section);
    }

    public boolean removeRecord(Record record, int section) {
        boolean removed = sections.get(section).remove(record);
        if (removed) header.decCount(section);
        return removed;
    }

    /** The section's records, never null. */
    public List<Record> getSectionDirect(int section) {
        return sections.get(section);
    }

    public Record[] getSectionArray(int section) {
        return sections.get(section).toArray(new Record[0]);
    }

    /** The first question, or null when there is none. */
    public Record getQuestion() {
        List<Record> questions = sections.get(Section.QUESTION);
        return questions.isEmpty() ? null : questions.get(0);
    }

    /** The OPT record of the additional section, or null when there is none. */
    public OPTRecord getOPT() {
        for (Record record : sections.get(Section.ADDITIONAL)) {
            if (record instanceof OPTRecord) return (OPTRecord) record;
        }
        return null;
    }

    /** The message in wire format, with names compressed. */
    public byte[] toWire() {
        DNSOutput out = new DNSOutput();
        header.toWire(out);
        Compression compression = new Compression();
        for (int section = 0; section < 4; section++) {
            for (Record record : sections.get(section)) record.toWire(out, section, compression);
        }
        return out.toByteArray();
    }
}
