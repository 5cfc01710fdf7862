/*
 * Spring condition that matches only when every profile listed in the element's @Profile
 * annotation is active. Several profiles therefore combine as AND, where @Profile by itself
 * matches if any one of them is active.
 */
package co.melnoria.plantview.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Profile;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.MultiValueMap;

public class ProfileAndCondition implements Condition {

	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		
		// With no environment the element is always accepted. With an environment but no @Profile
		// attribute, control falls through to the final false.
		if (context.getEnvironment() != null) {
			
			Set<String> activeProfiles = new HashSet<>(Arrays.asList(context.getEnvironment().getActiveProfiles()));
			
			MultiValueMap<String, Object> attrs = metadata.getAllAnnotationAttributes(Profile.class.getName());
			
			if (attrs != null) {
				  // Only the first @Profile entry is read. An empty profile array skips the loop
				  // and matches; for example, {"a","b"} matches only when both a and b are active.
				  Iterator iterator = ((List) attrs.get("value")).iterator();
				  if (iterator.hasNext()) {
					  
				    Object value = iterator.next();
				    String[] annotatedProfiles = (String[])value;
				    
					for (String annotated : annotatedProfiles) {
						
						if (!activeProfiles.contains(annotated)) {
							return false;
						}
						
					}
					
					return true;
					
				  }
			}
			
		} else {

			return true;

		}

		return false;

	}

}
