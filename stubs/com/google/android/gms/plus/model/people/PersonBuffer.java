/*
 * Stand-in for Google Play Services (the Google sign-in service); not the real library, and not
 * rebuilt from it. Only what RaveGplusConnectPlugin uses.
 */
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of people. The Person objects stay valid after close().
 */
public class PersonBuffer {

    private final List<Person> people;

    public PersonBuffer(List<Person> people) {
        this.people = new ArrayList<Person>(people);
    }

    public int getCount() {
        return people.size();
    }

    public Person get(int index) {
        return people.get(index);
    }

    /**
     * Real buffers invalidate their people here.
     */
    public void close() {
    }
}
