/*
 * Callbacks to make an Address the default, delete it or edit it.
 */
package com.ralmerex.chotel.model;

public interface EditAddress {
    void setDefault(Address address);
    void delete(Address address);
    void edit(Address address);
}
