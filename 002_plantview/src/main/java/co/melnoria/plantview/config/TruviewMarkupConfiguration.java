/*
 * Registers every component found in the Truview IO package.
 */
package co.melnoria.plantview.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = {"co.melnoria.plantview.local.components.io.truview"})
public class TruviewMarkupConfiguration {

}
