package app.client;

/**
 * getLabels and getSearch are named unlike the stores they return (products and licences); see
 * RepositoriesImpl for the real types.
 */
public interface Repositories {

   Marker getWifiSessions();

   MessageTable getDomainStatistics();

   Transaction getLabels();

   Index getDailyDomainStatistics();

   Mutator getServerQuotas();

   ResourceStatisticReader getResourceStatistics();

   MailStore getUserStatistics();

   Sync getResponseHashes();

   Batch getNetworkAccessPoints();

   MailStore getMonthlyStatistics();

   Cursorable getSearch();
}
