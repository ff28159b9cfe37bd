/*
 * Builds a Pageable for controller arguments from the request's offset, limit and sort parameters,
 * overriding the base class's own parameter handling. resolveArgument parses offset and limit
 * through toIntegerOrDefault, which falls back to a default for missing, signed, non-digit or
 * overflowing text. It then turns the sort values into Sort orders through getSort. The offset
 * goes to PageRequest as the page index, not as an item count to skip.
 */
package tech.obmemex.core.libcorejpa.pagination;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.springframework.core.MethodParameter;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableHandlerMethodArgumentResolver;
import org.springframework.lang.NonNull;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

public class PageableArgumentResolver extends PageableHandlerMethodArgumentResolver
{

    private static final Pattern INTEGER_PATTERN    = Pattern.compile("^\\d+$");
    /**
     * Accepts only letters, one comma and a direction, as in "name,asc". Dotted paths, digits or a
     * missing direction fail, and one failure switches the whole request to the default sort.
     */
    private static final Pattern SORT_PATTERN       = Pattern.compile("^[a-zA-Z]+,(?:desc|DESC|asc|ASC)$");
    private static final String DEFAULT_SORT_FILTER = "id,desc";
    private static final int DEFAULT_LIMIT          = 10;


    @NonNull
    @Override
    public Pageable resolveArgument(@NonNull MethodParameter methodParameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory)
    {
        String offsetString = webRequest.getParameter("offset");
        String limitString  = webRequest.getParameter("limit");
        String[] sortStrings = webRequest.getParameterValues("sort");

        final int offset = toIntegerOrDefault(offsetString, 0);
        final int parsedLimit = toIntegerOrDefault(limitString, DEFAULT_LIMIT);
        // A limit of 0 falls back to 10, and any limit above getMaxPageSize is cut down to it.
        final int limit  = Math.min(parsedLimit > 0 ? parsedLimit : DEFAULT_LIMIT, getMaxPageSize());

        // If any sort parameter is malformed, the default sort is used instead
        return Optional.ofNullable(sortStrings)
                       .map(Arrays::stream)
                       .map(s -> s.allMatch(i -> SORT_PATTERN.matcher(i).matches()) ? Stream.of(sortStrings)
                           : Stream.of(DEFAULT_SORT_FILTER))
                       .map(this::getSort)
                       .map(Sort::by)
                       .map(sort -> PageRequest.of(offset, limit, sort))
                       .orElse(PageRequest.of(offset, limit));
    }

    private List<Sort.Order> getSort(Stream<String> stringStream)
    {
        return stringStream.map(s ->
        {
            String[] sortParams = s.split(",");
            // Indexing [1] relies on SORT_PATTERN having matched exactly one comma, so "id,desc"
            // yields a descending order on id.
            return new Sort.Order(Sort.Direction.fromString(sortParams[1]), sortParams[0]);
        }).toList();
    }

    public boolean isInteger(String input)
    {
        return Objects.nonNull(input) && INTEGER_PATTERN.asMatchPredicate().test(input);
    }

    private int toIntegerOrDefault(String opt, int defaultValue)
    {
        if (!isInteger(opt))
        {
            return defaultValue;
        }
        // The regex admits digit strings of any length, so values beyond Integer.MAX_VALUE, such
        // as 9999999999, throw here and return the default.
        try
        {
            return Integer.parseInt(opt);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }
}
