package shz;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.springframework.beans.BeanUtils;
import org.springframework.core.ResolvableType;
import org.springframework.util.ReflectionUtils;

/**
 * Stand-in for the maker's core library: reflection helpers. fields(cls, predicate) gives the instance
 * fields of cls and its superclasses that the predicate accepts, made accessible.
 */
public final class AccessibleHelp {
	@SuppressWarnings("unchecked")
	public static <T> Class<T> getParameterizedType(Class<?> cls, Class<?> superClass, String name) {
		final TypeVariable<?>[] variables = superClass.getTypeParameters();
		for (int i = 0; i < variables.length; ++i)
			if (variables[i].getName().equals(name))
				return (Class<T>) ResolvableType.forClass(cls).as(superClass).resolveGeneric(i);
		return null;
	}

	public static boolean isCommon(Class<?> cls) {
		return BeanUtils.isSimpleValueType(cls);
	}

	public static List<Field> fields(Class<?> cls, Predicate<Field> predicate) {
		final List<Field> fields = new ArrayList<>();
		ReflectionUtils.doWithFields(cls, f -> {
			ReflectionUtils.makeAccessible(f);
			fields.add(f);
		}, f -> !Modifier.isStatic(f.getModifiers()) && predicate.test(f));
		return fields;
	}

	public static Object getField(Field field, Object obj) {
		return ReflectionUtils.getField(field, obj);
	}

	public static Object getField(Object obj, Predicate<Field> predicate) {
		return fields(obj.getClass(), predicate).stream().findFirst().map(f -> getField(f, obj)).orElse(null);
	}

	public static <T> T newObject(Class<T> cls) {
		return BeanUtils.instantiateClass(cls);
	}
}
