package app.client;

/**
 * Getter names do not match the stores returned; see RepositoriesImpl for the real types.
 */
public interface Repositories {

   Marker getAccounts();

   MessageTable getFolders();

   Transaction getLabels();

   Index getMessageIndex();

   Mutator getThreads();

   ResourceStatisticReader getAttachments();

   MailStore getContacts();

   Sync getSettings();

   Batch getSyncState();

   MailStore getDrafts();

   Cursorable getSearch();
}
