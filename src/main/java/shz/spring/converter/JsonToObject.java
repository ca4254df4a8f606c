/*
 * Marker type for the Jackson builder customizer, so a user-defined bean can replace it.
 */
package shz.spring.converter;

import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;

public interface JsonToObject extends Jackson2ObjectMapperBuilderCustomizer {
}
