package com.vmware.loginsight.api.providers;

import com.vmware.loginsight.api.errors.CommonErrors;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Checks the fields of a request object and collects the problems per field name, for the details
 * of an error answer. A name may be a path, "user.password", through nested objects.
 */
public class ValidationErrors {
    private final List<String> requiredFields = new ArrayList<>();
    private final Map<String, CommonErrors.FieldErrors> errors = new TreeMap<>();

    /** The fields named here must be set: not null, and for text not blank. */
    public ValidationErrors required(String... fieldNames) {
        requiredFields.addAll(Arrays.asList(fieldNames));
        return this;
    }

    public ValidationErrors validate(Object bean) {
        for (String path : requiredFields) {
            Object value = bean;
            for (String name : path.split("\\.")) {
                value = value == null ? null : fieldValue(value, name);
            }
            if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
                errors.put(path, CommonErrors.FieldErrors.FIELD_REQUIRED);
            }
        }
        return this;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public Map<String, CommonErrors.FieldErrors> getErrors() {
        return errors;
    }

    private static Object fieldValue(Object bean, String name) {
        for (Class<?> cls = bean.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(bean);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(bean.getClass().getSimpleName() + " has no field " + name);
    }
}
