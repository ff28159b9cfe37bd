/*
 * Tests the pagination resolver that WebConfig registers. Each case turns name/value pairs into a
 * mock servlet request, runs the first resolver that WebConfig adds to an empty list, and checks
 * the resulting page number, page size and sort. The cases cover a valid offset, limit and sort,
 * unparsable values falling back to defaults, a malformed sort entry, and the page size cap.
 */
package tech.obmemex.core.libcorejpa.pagination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;

import tech.obmemex.core.libcorejpa.config.WebConfig;

class PageableArgumentResolverTest {

    /**
     * The params are read as alternating name, value pairs, so an odd count runs past the end of
     * the array. The parameter, model container and binder factory are passed as null, so these
     * tests rely on the resolver reading only the web request.
     */
    private Pageable resolve(String... params) {
        List<HandlerMethodArgumentResolver> resolvers = new ArrayList<>();
        new WebConfig().addArgumentResolvers(resolvers);
        MockHttpServletRequest request = new MockHttpServletRequest();
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        // The cast assumes the pagination resolver is the first entry WebConfig adds to the list.
        return ((PageableArgumentResolver) resolvers.get(0)).resolveArgument(null, null, new ServletWebRequest(request), null);
    }

    @Test
    void resolvesOffsetLimitAndSorts() {
        // Offset 2 comes back as page number 2 as given, not divided by the limit. The two sort
        // values keep their order, and "DESC" in upper case is read like "asc".
        Pageable pageable = resolve("offset", "2", "limit", "5", "sort", "name,asc", "sort", "age,DESC");
        assertEquals(2, pageable.getPageNumber());
        assertEquals(5, pageable.getPageSize());
        assertEquals(Sort.by(Sort.Order.asc("name"), Sort.Order.desc("age")), pageable.getSort());
    }

    @Test
    void defaultsWithoutParametersAndUnsortedWithoutSort() {
        // Both "-1" and "ten" fall back, to page 0 and size 10. With no sort parameter the sort
        // stays unsorted.
        Pageable pageable = resolve("offset", "-1", "limit", "ten");
        assertEquals(0, pageable.getPageNumber());
        assertEquals(10, pageable.getPageSize());
        assertTrue(pageable.getSort().isUnsorted());
    }

    @Test
    void anyMalformedSortGivesIdDescending() {
        // One bad entry ("name;drop") also discards the valid "name,asc" before it, and the whole
        // sort becomes id descending.
        assertEquals(Sort.by(Sort.Order.desc("id")), resolve("sort", "name,asc", "sort", "name;drop").getSort());
    }

    @Test
    void limitIsCappedAtTheMaxPageSize() {
        // 2000: the default max page size of Spring Data's resolver
        assertEquals(2000, resolve("limit", "999999").getPageSize());
    }
}
