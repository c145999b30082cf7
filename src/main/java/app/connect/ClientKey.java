/*
 * A value key for a client, its api and an account name: equality compares all three fields, and
 * the hash is built once in the constructor from the same three, so equal keys give equal hashes.
 */
package app.connect;

import java.util.Arrays;

import app.api.ApiWrapper;
import app.client.ConnectionCallbacksImpl;
import app.util.AppUtils;

/**
 * Immutable key made of a client, its api and an account name, with a precomputed hash.
 */
public final class ClientKey {
   public final ConnectionCallbacksImpl client;
   public final ApiWrapper api;
   public final String accountName;

   public final int hash;

   public ClientKey(ConnectionCallbacksImpl client, ApiWrapper api, String accountName) {
      this.client = client;
      this.api = api;
      this.accountName = accountName;
      // Caching is possible because all three fields are final; Arrays.hashCode counts a null
      // element as 0, so any field may be null here.
      hash = Arrays.hashCode(new Object[]{client, api, accountName});
   }

   @Override
   public final boolean equals(Object o) {
      if (o == null) return false;
      if (o == this) return true;
      if (!(o instanceof ClientKey)) return false;
      ClientKey other = (ClientKey) o;
      return AppUtils.equal(client, other.client) && AppUtils.equal(api, other.api)
            && AppUtils.equal(accountName, other.accountName);
   }

   @Override
   public final int hashCode() {
      return hash;
   }
}
