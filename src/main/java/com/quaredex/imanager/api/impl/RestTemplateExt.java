/*
 * Extends Spring's RestTemplate to call a service under a fixed base URL. Request objects are
 * flattened into query strings or form maps, and the JSON payload of each ResponseObject is
 * converted into the caller's type. The GET helpers build the full URI with buildURI, fetch a
 * ResponseObject, then unmarshal its JsonNode into one value or a list. The POST helpers always
 * send an HTTP POST and carry any other verb as a query parameter named by methodParam. Errors
 * leave as an IManagerException that carries the full URI.
 */
package com.quaredex.imanager.api.impl;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quaredex.imanager.api.IManagerException;
import com.quaredex.imanager.api.ResponseObject;
import com.quaredex.imanager.marshaller.JsonMarshaller;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpMessageConverterExtractor;
import org.springframework.web.client.RestTemplate;

@SuppressWarnings({"unchecked"})
public class RestTemplateExt
    extends
        RestTemplate {
    // Base prefix that buildURI joins to every path by plain string concatenation, with no
    // separator added.
    protected final String url;
    // Name of the query parameter that carries the intended verb when a non-POST call is sent as a
    // POST; the default is "_method".
    protected String methodParam = "_method";

    // The converters go to the superclass constructor, and the request factory set afterwards
    // replaces RestTemplate's default one.
    public RestTemplateExt(String url, ClientHttpRequestFactory requestFactory, List<HttpMessageConverter<?>> messageConverters) {
        super(messageConverters);
        setRequestFactory(requestFactory);

        this.url = url;
    }

    public String getMethodParam() {
        return methodParam;
    }

    public void setMethodParam(String methodParam) {
        this.methodParam = methodParam;
    }

    // The request's own class is used as the element type, so the request must be non-null for
    // getClass to work.
    public ResponseObject<List> getForList(String uri, Object request) throws IManagerException {
        return getForList(uri, request, request.getClass());
    }

    // The request is flattened into query parameters, and each element of the payload node is
    // unmarshalled into valueType and collected into a List that replaces the payload.
    public ResponseObject<List> getForList(String uri, Object request, Class<?> valueType) throws IManagerException {
        URI fullUri = buildURI(uri, request);
        try {
            ResponseObject resultObject = getForObject(fullUri, ResponseObject.class);
            JsonNode jsonNode = (JsonNode)resultObject.getObject();
            if (null != jsonNode) {
                Iterator<JsonNode> it = jsonNode.iterator();
                // For an array node, size() is its element count, so the list starts at the needed
                // capacity.
                List<Object> list = new ArrayList<>(jsonNode.size());
                while (it.hasNext()) {
                    list.add(JsonMarshaller.unmarshal(it.next(), valueType));
                }
                resultObject.setObject(list);

                // When a payload and an error both arrive, the error stays on the result, wrapped
                // with the URI, instead of being thrown.
                if (null != resultObject.getIManagerException()) {
                    resultObject.setIManagerException(new IManagerException(fullUri, resultObject.getIManagerException()));
                }
            } else {
                if (null != resultObject.getIManagerException()) {
                    // With no payload, a reported error is thrown, and the catch below wraps it
                    // once more with the URI.
                    throw resultObject.getIManagerException();
                }
            }

            return(resultObject);
        } catch (Throwable e) {
            throw new IManagerException(fullUri, e);
        }
    }

    public ResponseObject getForObject(String uri, Object request) throws IManagerException {
        return getForObject(uri, request, request.getClass());
    }

    // Works like getForList, except the whole payload node is unmarshalled into a single valueType
    // instance.
    public ResponseObject getForObject(String uri, Object request, Class<?> valueType) throws IManagerException {
        URI fullUri = buildURI(uri, request);
        try {
            // This resolves to RestTemplate's getForObject(URI, Class) overload, so the body is
            // read by whichever registered converter supports ResponseObject.
            ResponseObject resultObject = getForObject(fullUri, ResponseObject.class);
            JsonNode jsonNode = (JsonNode)resultObject.getObject();
            if (null != jsonNode) {
                resultObject.setObject(JsonMarshaller.unmarshal(jsonNode, valueType));

                if (null != resultObject.getIManagerException()) {
                    resultObject.setIManagerException(new IManagerException(fullUri, resultObject.getIManagerException()));
                }
            } else {
                if (null != resultObject.getIManagerException()) {
                    throw resultObject.getIManagerException();
                }
            }

            return(resultObject);
        } catch (Throwable e) {
            throw new IManagerException(fullUri, e);
        }
    }

    public ResponseObject postForObject(HttpMethod method, String uri, Object request) throws IManagerException {
        return postForObject(method, uri, request, request.getClass());
    }

    // Unless it is already a MultiValueMap or a byte array, the request is flattened into a form
    // map and sent as the body.
    public ResponseObject postForObject(HttpMethod method, String uri, Object request, Class<?> valueType) throws IManagerException {
        if (false == request instanceof MultiValueMap && false == request instanceof byte[]) {
            request = marshal(request);
        }

        MultiValueMap<String, String> req;
        // Example: PUT gives {_method: PUT}, so "/items" becomes "/items?_method=PUT". POST leaves
        // the URI without a query.
        if (Objects.equals(HttpMethod.POST, method)) {
            req = null;
        } else {
            req = new LinkedMultiValueMap<>();
            req.add(methodParam, method.name());
        }

        URI fullUri = buildURI(uri, req);
        try {
            // The wire method is always POST. The body is written by the registered converters,
            // and the reply is read back as a ResponseObject.
            ResponseObject resultObject = execute(fullUri, HttpMethod.POST, httpEntityCallback(request, ResponseObject.class), new HttpMessageConverterExtractor<>(ResponseObject.class, getMessageConverters()));
            JsonNode jsonNode = (JsonNode)resultObject.getObject();
            if (null != jsonNode) {
                resultObject.setObject(JsonMarshaller.unmarshal(jsonNode, valueType));

                if (null != resultObject.getIManagerException()) {
                    resultObject.setIManagerException(new IManagerException(fullUri, resultObject.getIManagerException()));
                }
            } else {
                if (null != resultObject.getIManagerException()) {
                    throw resultObject.getIManagerException();
                }
            }

            return(resultObject);
        } catch (Throwable e) {
            throw new IManagerException(fullUri, e);
        }
    }

    // Unlike postForObject, this accepts a null request, leaves the payload as a raw JsonNode, and
    // throws any reported error even when a payload is present.
    public ResponseObject postForJson(HttpMethod method, String uri, Object request) throws IManagerException {
        if (null != request && false == request instanceof MultiValueMap && false == request instanceof byte[]) {
            request = marshal(request);
        }

        MultiValueMap<String, String> req;
        if (Objects.equals(HttpMethod.POST, method)) {
            req = null;
        } else {
            req = new LinkedMultiValueMap<>();
            req.add(methodParam, method.name());
        }

        URI fullUri = buildURI(uri, req);
        try {
            ResponseObject resultObject = execute(fullUri, HttpMethod.POST, httpEntityCallback(request, ResponseObject.class), new HttpMessageConverterExtractor<>(ResponseObject.class, getMessageConverters()));

            if (null != resultObject.getIManagerException()) {
                throw resultObject.getIManagerException();
            }

            return(resultObject);
        } catch (Throwable e) {
            throw new IManagerException(fullUri, e);
        }
    }

    // Example: "/list" with fields name="a b" and page=2 gives "&name=a+b&page=2". The first '&'
    // then becomes '?', producing url + "/list?name=a+b&page=2". Only the first value of each key
    // is used.
    protected URI buildURI(String uri, Object object) throws IManagerException {
        MultiValueMap<String, String> request;
        if (object instanceof MultiValueMap) {
            request = (MultiValueMap<String, String>)object;
        } else if (null != object) {
            request = marshal(object);
        } else {
            request = null;
        }

        try {
            if (null != request) {
                StringBuffer requestUrl = new StringBuffer();
                for (String key : request.keySet()) {
                    requestUrl.append("&").append(URLEncoder.encode(key, JsonEncoding.UTF8.getJavaName())).append('=').append(URLEncoder.encode(request.getFirst(key), JsonEncoding.UTF8.getJavaName()));
                }

                // Testing for a negative index finds a path with no '?'. The length check keeps
                // setCharAt off an empty buffer when the map has no keys.
                if (0 > uri.indexOf('?') && 0 < requestUrl.length()) {
                    requestUrl.setCharAt(0, '?');
                }

                uri += requestUrl.toString();
            }

            // A URISyntaxException from this constructor becomes an IManagerException, while
            // runtime exceptions pass through unchanged.
            return(new URI(url + uri));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IManagerException(e.getMessage(), e);
        }
    }

    // The object must serialize to a JSON object, or the ObjectNode cast fails.
    protected MultiValueMap<String, String> marshal(Object object) {
        MultiValueMap<String, String> result = new LinkedMultiValueMap<>();
        marshal((ObjectNode)JsonMarshaller.marshalToJsonNode(object), "", result);
        return(result);
    }

    // Nested objects extend the key with a dot, and arrays go to the indexed overload. Example:
    // {"a":{"b":1},"c":["x"]} gives a.b=1 and c[0]=x, and an empty object adds nothing.
    protected void marshal(ObjectNode objectNode, String name, MultiValueMap<String, String> result) {
        Iterator<Map.Entry<String, JsonNode>> it = objectNode.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entity = it.next();
            String fieldName = name + entity.getKey();
            if (entity.getValue().isObject()) {
                marshal((ObjectNode)entity.getValue(), fieldName + ".", result);
            } else if (entity.getValue().isArray()) {
                marshal((ArrayNode)entity.getValue(), fieldName, result);
            } else {
                result.add(fieldName, entity.getValue().asText());
            }
        }
    }

    // Each element's key gets its index in brackets. Example: [[1,2],{"n":3}] under "m" gives
    // m[0][0]=1, m[0][1]=2 and m[1].n=3.
    protected void marshal(ArrayNode arrayNode, String name, MultiValueMap<String, String> result) {
        int size = arrayNode.size();
        for (int index = 0; size > index; index++) {
            JsonNode jsonNode = arrayNode.get(index);
            String fieldName = name + "[" + index + "]";
            if (jsonNode.isObject()) {
                marshal((ObjectNode)jsonNode, fieldName + ".", result);
            } else if (jsonNode.isArray()) {
                marshal((ArrayNode)jsonNode, fieldName, result);
            } else {
                result.add(fieldName, jsonNode.asText());
            }
        }
    }
}
