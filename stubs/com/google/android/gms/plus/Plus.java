/*
 * Stand-in for Google Play Services (the Google sign-in service); not the real library, and not
 * rebuilt from it. Only what RaveGplusConnectPlugin uses.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Entry points of the social API. The device state is held in the test hooks below: the account
 * signed in on the device, its person, and the people visible to it.
 */
public final class Plus {

    /** Test hook: the Google account signed in on the device, or null for none. */
    public static volatile String accountName;
    /** Test hook: the person of that account (its id is the account id carried by tokens). */
    public static volatile Person currentPerson;
    /** Test hook: the people visible to that account (its circles). */
    public static final List<Person> visiblePeople = new ArrayList<Person>();

    /** The status code of a call made on a client that is not connected. */
    private static final int SIGN_IN_REQUIRED = 4;

    public static final Api<Object> API = new Api<Object>("Plus.API");

    public static final People PeopleApi = new People() {

        @Override
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() ? currentPerson : null;
        }

        @Override
        public PendingResult<People.LoadPeopleResult> load(GoogleApiClient client, Collection<String> personIds) {
            List<Person> found = new ArrayList<Person>();
            synchronized (visiblePeople) {
                for (Person person : visiblePeople) {
                    if (personIds.contains(person.getId())) {
                        found.add(person);
                    }
                }
            }
            return result(client, found);
        }

        @Override
        public PendingResult<People.LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
            List<Person> all;
            synchronized (visiblePeople) {
                all = new ArrayList<Person>(visiblePeople);
            }
            return result(client, all);
        }

        private PendingResult<People.LoadPeopleResult> result(GoogleApiClient client, final List<Person> people) {
            final Status status = new Status(client.isConnected() ? 0 : SIGN_IN_REQUIRED);
            return new PendingResult<People.LoadPeopleResult>(new People.LoadPeopleResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public PersonBuffer getPersonBuffer() {
                    return new PersonBuffer(status.isSuccess() ? people : new ArrayList<Person>());
                }
            });
        }
    };

    public static final Account AccountApi = new Account() {

        @Override
        public String getAccountName(GoogleApiClient client) {
            return accountName;
        }

        // Since accountName stays set, a later connect() succeeds without the account chooser the
        // real client shows after this.
        @Override
        public void clearDefaultAccount(GoogleApiClient client) {
            // The device account stays; only the app's choice of it is forgotten.
        }
    };

    private Plus() {
    }

    /**
     * Test hook: makes a person (imageUrl may be null: no image).
     */
    public static Person person(final String id, final String displayName, final String imageUrl) {
        return new Person() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }

            @Override
            public Person.Image getImage() {
                if (imageUrl == null) {
                    return null;
                }
                return new Person.Image() {
                    @Override
                    public String getUrl() {
                        return imageUrl;
                    }
                };
            }
        };
    }
}
