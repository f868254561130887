/*
 * Sugar ORM record for one saved stream, holding a display name and URL plus per-stream settings,
 * and persisted through save().
 */
package com.rallazo.flowcaster;

import com.orm.SugarRecord;

public class Stream extends SugarRecord {

    public String name;
    public String uri;

    public String streamid;
    public String passphrase;
    public int srt_mode;
    public int pbkeylen;
    public int type;

    public int bitrate;
    public int buffering;

    public int mode;
    public int maxbw;
    public int latency;
    public int offset;

    public boolean steady_enabled;
    public boolean steady_unsupported;

    public Stream() {
    }

    public Stream(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }
}
