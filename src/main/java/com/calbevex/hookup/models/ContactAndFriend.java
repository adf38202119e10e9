/*
 * Holds one row linking a contact's hashed phone to a friend's hashed phone, with a timestamp and
 * integer type and status fields, and carries no logic beyond getters and setters.
 */
package com.calbevex.hookup.models;

public class ContactAndFriend {

    private Long id;
    /**
     * Both phone fields hold hashed values as Long, the same form the other models use for hashed
     * phones.
     */
    private Long contactHashPhone;
    private Long friendHashPhone;
    private Long timestamp;
    /**
     * Kept with an underscore name, which its getter and setter repeat.
     */
    private Integer friend_type;
    private Integer status;

    public ContactAndFriend() {
    }

    public ContactAndFriend(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow field order with id first, unlike the other models here that take id last.
     */
    public ContactAndFriend(Long id, Long contactHashPhone, Long friendHashPhone, Long timestamp, Integer friend_type, Integer status) {
        this.id = id;
        this.contactHashPhone = contactHashPhone;
        this.friendHashPhone = friendHashPhone;
        this.timestamp = timestamp;
        this.friend_type = friend_type;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getContactHashPhone() {
        return contactHashPhone;
    }

    public void setContactHashPhone(Long contactHashPhone) {
        this.contactHashPhone = contactHashPhone;
    }

    public Long getFriendHashPhone() {
        return friendHashPhone;
    }

    public void setFriendHashPhone(Long friendHashPhone) {
        this.friendHashPhone = friendHashPhone;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getFriend_type() {
        return friend_type;
    }

    public void setFriend_type(Integer friend_type) {
        this.friend_type = friend_type;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

}
