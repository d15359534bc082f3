package com.obratra;

import com.google.gson.e;
import com.google.gson.f;
import com.google.gson.i;
import com.google.gson.j;
import com.google.gson.k;
import com.google.gson.n;
import com.google.gson.o;
import com.google.gson.p;

import java.lang.reflect.Type;
import java.util.Date;

public class GsonHelper {


    public e getGson() {
        f gsonBuilder = new f();
        gsonBuilder.a(Date.class, new DotNetDateDeserializer());
        gsonBuilder.a(Date.class, new DotNetDateSerializer());

        return gsonBuilder.a();
    }

    public class DotNetDateSerializer implements p<Date> {
        @Override
        public k a(Date src, Type typeOfSrc, o context) {
            if (src == null)
                return null;
            else {
                String dataString = "/Date(" + src.getTime() + ")/";
                return new n(dataString);
            }
        }
    }

    public class DotNetDateDeserializer implements j {
        @Override
        public Object b(k json, Type typeOfT, i context) {
            return a(json, typeOfT, context);
        }

        public Date a(k json, Type typeOfT, i context) {
            Date consultDate = null;
            try {
                String dateStr = json.b();
                if (!dateStr.isEmpty()) {
                    String millisStr = dateStr.substring(dateStr.indexOf('(') + 1);
                    String dateString;
                    if (dateStr.contains("+")) {
                        dateString = millisStr.substring(0, millisStr.indexOf('+'));
                    } else if (dateStr.contains("-")) {
                        dateString = millisStr.substring(0, millisStr.indexOf('-'));
                    } else {
                        dateString = millisStr.substring(0, millisStr.indexOf(')'));
                    }
                    consultDate = new Date(new Long(dateString).longValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return consultDate;
        }
    }
}
