// Stand-in for Firebase and Play services (no network; state in memory and in the app's preferences).
package unnamed;

public interface InstallationIdsApi {
   TaskImpl getId();
}
