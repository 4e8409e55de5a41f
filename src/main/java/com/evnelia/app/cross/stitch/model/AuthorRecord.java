/*
 * Mutable holder for an author's identity and link fields with plain accessors; the boxed Long id
 * may be null, which is what the no-argument constructor leaves.
 */
package com.evnelia.app.cross.stitch.model;

public class AuthorRecord {
    private Long id;
    private String name;
    private String link;
    private String uid;

    /**
     * Parameter order puts link before name, unlike the field order, so positional callers must
     * follow this signature.
     */
    public AuthorRecord(Long id, String link, String name, String uid) {
        this.id = id;
        this.link = link;
        this.name = name;
        this.uid = uid;
    }

    public AuthorRecord() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return this.link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
