/*
 * Exposes the loyalty service name as a public static string.
 */
package app.loyalty.model;

public class ServiceNames {
        
        public static String serviceName = "PCLoyaltyService";
    
}
