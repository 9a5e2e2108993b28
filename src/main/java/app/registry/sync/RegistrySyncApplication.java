/*
 * Starts the Spring Boot application, scanning app.registry.sync and com.mbap so components from
 * both packages are wired.
 */
package app.registry.sync;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = {"app.registry.sync", "com.mbap"})
public class RegistrySyncApplication {
    public static void main(String[] args) {
        SpringApplication.run(RegistrySyncApplication.class, args);
    }
}
