package app.data;

import com.pelvera.android.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import activitysupport.ItemList;
import activitysupport.ResourceLoader;
import activitysupport.Token;
import activitysupport.TreeModel;
import utils.CalendarUtils;
import utils.NumberUtils;
import utils.StringChecks;
import utils.StringUtils;

/**
 * Evaluador de Expresiones
 */
public class ExpressionEvaluator implements TreeModel {
    /**
     * Set to -3 when add is asked to sum two dates. Nothing here resets it.
     */
    public int errorCode;
    public int pendingPriority;

    public final TokenList tokens;
    public String nullMarker;
    public String expression;

    // Contexto
    public final ResourceLoader context;

    // Nombres conocidos (para filtros)
    public List knownNames;

    public ExpressionEvaluator(ResourceLoader context) {
        this.tokens = new TokenList();
        
        // Contexto
        this.context = context;
        
        this.nullMarker = "N6";
    }

    // TreeModel
    @Override
    public boolean matchesFilter(String name) {
        return null == this.knownNames ? false : this.knownNames.contains(name);
    }

    @Override
    public String getLabel() {
        return this.expression;
    }

    // Metodo que convierte los tokens en un backtree
    // y lo evalua
    @Override
    public Object buildNode(ItemList itemList) {

        Vector items = itemList.getItems();
        Stack bottom = new Stack();

        // Empilar tokens sobre el stack
        while (items.size() > 0) {
        	// Tokens are in postfix order. Each operator pops its right operand first, then its
        	// left, and pushes the raw result back. An operator with fewer than two operands, or
        	// an empty list, ends in EmptyStackException.
        	Token t = (Token) items.firstElement();

        	//Como los elementos se van quitando, no necesito un puntero
            items.removeElement(t);

            // Si es un operador
            if (t.isKeyword()) {
                // llamo al operador con los elementos bottom
            	Token t2 = new Token(bottom.pop());
            	Token t1 = new Token(bottom.pop());
                Object o = applyOperator(t.getText(), t1, t2);
                bottom.push(o);
            } else {
                bottom.push(t);
            }
        }

        // Lo que queda son los nodos con el valor
        return bottom.pop();
    }

    @Override
    public ItemList getChildList() {
    	return this.tokens;
    }

    /**
     * Two integral operands give a long (2 + 3 = 5). A date plus a number adds whole days. A
     * string first operand concatenates. Everything else is summed as doubles (2.5 + 1 = 3.5).
     */
    public final Object add(Object _t1, Object _t2) {

        if (NumberUtils.isIntegral(_t1) &&
            NumberUtils.isIntegral(_t2))
            return NumberUtils.toLong(_t1) +
            	   NumberUtils.toLong(_t2);

        Object _d1 = _t1, _d2 = _t2;

        // Normalizar fechas
        if ((!(_d1 instanceof Calendar)) && (!(_d1 instanceof String)) && (_d2 instanceof Calendar)) {
            // Poner la fecha como primer operando
            // (una fecha mas un numero se resuelve como una suma de dias)
            _d1 = _t2;
            _d2 = _t1;
        }

        // Si hay un string en juego...
        if (_d1 instanceof String) {
        	return StringUtils.asString(_d1) +
                   StringUtils.asString(_d2);
        } else if (_d1 instanceof Calendar) {
            Calendar c1 = CalendarUtils.toCalendar(_d1);
            
            // Adding two dates is rejected with errorCode -3 and a null result, not an exception.
            if (_d2 instanceof Calendar ||
                _d2 instanceof Date) {
                // Esto no hay que hacerlo...
            	this.errorCode = -3;
            	return null;
            } else {
            	if (c1 == null)
            		throw new IllegalArgumentException("Empty calendar object");

            	c1.add(Calendar.DATE, NumberUtils.toNumber(_d2).intValue());
        	}

        	return c1;
        } else {
        	// Numericos
        	return NumberUtils.toDouble(_d1) +
                   NumberUtils.toDouble(_d2);
        }
    }

    /**
     * Creates the list on first use and ignores duplicates.
     */
    public void addKnownName(String _name) {
        if (null == this.knownNames) {
            this.knownNames = new ArrayList();
        }

        if (!this.knownNames.contains(_name)) {
            this.knownNames.add(_name);
        }
    }
    
	public final boolean compare(String operator, Object _o1, Object _o2) {
        // Only the first operand's type picks the branch. If either side is non-integer, both are
        // compared as doubles, so 2 < 2.5 holds.
        if (CalendarUtils.isNumeric(_o1)) {
        	if (!CalendarUtils.isInteger(_o1) ||
        		!CalendarUtils.isInteger(_o2)) {
        		//Comparar los doubles directamente
        		double d1 = NumberUtils.toDouble(_o1);
        		double d2 = NumberUtils.toDouble(_o2);

        		switch (operator) {
	                case "<=" :
	                	return (d1 <= d2);
	                case ">=" :
	                    return (d1 >= d2);
	                case "<" :
	                	return (d1 < d2);
	                case ">" :
	                	return (d1 > d2);
        		}
        	} else {
            	long ll1 = NumberUtils.toLong(_o1);
            	long ll2 = NumberUtils.toLong(_o2);

        		switch (operator) {
	                case "<=" :
	                	return (ll1 <= ll2);
	                case ">=" :
	                    return (ll1 >= ll2);
	                case "<" :
	                	return (ll1 < ll2);
	                case ">" :
	                	return (ll1 > ll2);
        		}        		
        	}
        } else if (CalendarUtils.isDate(_o1) && CalendarUtils.isDate(_o2)) {
            Calendar c1 = CalendarUtils.toCalendar(_o1);

            //Si c1 es nulo lo inicializo con la fecha actual
            if (c1 == null) {
            	c1 = Calendar.getInstance();
            }

            Calendar c2 = CalendarUtils.toCalendar(_o2);
            if (c2 == null) c2 = Calendar.getInstance();

    		switch (operator) {
		        case "<=" :
		        	return (c1.before(c2) || c1.compareTo(c2) == 0);
		        case ">=" :
		            return (c1.after(c2) || c1.compareTo(c2) == 0);
		        case "<" :
		        	return (c1.before(c2));
		        case ">" :
		        	return (c1.after(c2));
    		}
        } else if (_o1 instanceof String) {
            String s1 = StringUtils.asString(_o1);
            String s2 = StringUtils.asString(_o2);

    		switch (operator) {
		        case "<=" :
		        	return (s1.compareTo(s2) <= 0);
		        case ">=" :
		            return (s1.compareTo(s2) >= 0);
		        case "<" :
		        	return (s1.compareTo(s2) < 0);
		        case ">" :
		        	return (s1.compareTo(s2) > 0);
    		}
        }

        // Unrecognised operators and unmatched type combinations yield false. Equality is handled
        // by equal and notEqual.
        return false;
	}

	/**
	 * Integer division truncates, so 7 / 2 gives 3. An integer divisor of 0 returns 0. A floating
	 * divisor within 0.000001 of zero returns 0.0.
	 */
	public final Number divide(Object _o1, Object _o2) {
        if (NumberUtils.isIntegral(_o1) &&
            NumberUtils.isIntegral(_o2)) {
        	long ll2 = NumberUtils.toLong(_o2);
        	
            if (ll2 != 0)
                return NumberUtils.toLong(_o1) / ll2;
        } else {
            double d2 = NumberUtils.toDouble(_o2);
            
            if (Math.abs(d2) > 0.000001)
                return NumberUtils.toDouble(_o1) / d2;

            return 0.0;
        }

        return 0;
	}

	public Object evaluateDefault() {
		return parseAndEvaluate("");
	}

	/**
	 * An empty text skips parsing and evaluates whatever tokens the last parse left.
	 */
	public Object parseAndEvaluate(String text) {
		if (!StringUtils.isEmpty(text))
			if (-1 == parse(text))
				return null;
			// Generar el resto...
    	
    	return buildNode(this.tokens);
    }
    
    public final Object applyOperator(String operator, Token _t1, Token _t2) {

    	Object _o1 = _t1.getValue();
    	Object _o2 = _t2.getValue();
    	
        Object result = null;
        switch (operator) {
            case "+":
                result = add(_o1, _o2);
                break;
            case "-":
                result = subtract(_o1, _o2);
                break;
            case "*":
                result = multiply(_o1, _o2);
                break;
            case "/":
                result = divide(_o1, _o2);
                break;

                //Comparaciones
            case "<=":
            case ">=":
            case ">":
            case "<":
                result = compare(operator, _o1, _o2);
                break;
            case "=":
            	result = equal(_o1, _o2);
        		break;
        	case "!=":
        	case "<>":
        		result = notEqual(_o1, _o2);
        		break;

                //Operadores lógicos básicos (y, o))
            case "and":
                result = logicalAnd(_o1, _o2);
                break;
            case "or":
                result = logicalOr(_o1, _o2);
                break;

                //Concatenar strings
            case "&":
            	
            	//Si alguno es un objeto, lo paso a string;
            	Object o1 = CalendarUtils.convert(_o1, _o2.getClass());
            	if (!(o1 instanceof String))
            		o1 = (o1 == null ? "" : o1.toString());

            	Object o2 = _o2;
            	if (!(_o2 instanceof String))
            		o2 = _o2.toString();

                return add(o1, o2);
        }

        // An operator not listed above yields null.
        return result;
    }

	/**
	 * Returns the next lexeme from the given index. A run of non-delimiters is returned without
	 * the delimiter that ended it. Otherwise the single delimiter is returned, joined with a
	 * following character into "<>", "<=", "!=" or ">=". For "a<=b", index 0 gives "a" and index 1
	 * gives "<=".
	 */
	public final String nextToken(String text, int indice) {
        final String delimitador = "()+-*/=<> !";

        int l = text.length();

        StringBuilder token = new StringBuilder();
        boolean inQuotes = false;
        
        //Análisis léxico
        for (int i = indice; i < l; i++) {
            String ch = text.substring(i, i + 1);

            // inQuotes is true from an opening quote until its closing quote, so delimiters inside
            // quotes stay in the token. Quote characters themselves are kept.
            if (ch.equals("\'") != inQuotes) {
                inQuotes = true;
            } else {
                inQuotes = false;
            }

            if ((!delimitador.contains(ch)) ||
                inQuotes) {
                token.append(ch);
                continue;
            }

            //bien, pude salir por algo..
            if (0 == token.length())
                token = new StringBuilder(ch);

            //si fue un <>..
            if (token.toString().equals("<") &&
                (i < (l - 1))) {
            	char v = text.charAt(i + 1);

                if (v == '>') {
                	i++;
                    token.append(v);
                } else if(v == '='){  //si fue <=
                	i++;
                    token.append(v);
                }
            }
            
            if (token.toString().equals("!") &&
                (i < (l - 1))) {
            	char v = text.charAt(i + 1);
                
                if (v == '=') {
                	i++;
                    token.append(v);
                }
            }
            
            else if (token.toString().equals(">") &&
                     (i < (l - 1))) {
            	char v =  text.charAt(i + 1);
                if (v == '=') {
                	i++;
                    token.append(v);
                }
            }
            
            return token.toString();
        }

        return token.toString();
    }

	// Y logico
    public final boolean logicalAnd(Object _a, Object _b) {
    	boolean a1 = NumberUtils.toBoolean(_a);
    	boolean b1 = NumberUtils.toBoolean(_b);

    	return (a1 && b1);
	}

    public final boolean equal(Object _a, Object _b) {
        return CalendarUtils.areEqual(_a, _b);
	}

    public final boolean notEqual(Object _a, Object _b) {
        return !CalendarUtils.areEqual(_a, _b);
	}
    
    public final boolean logicalOr(Object _a, Object _b) {
    	boolean a1 = NumberUtils.toBoolean(_a);
    	boolean b1 = NumberUtils.toBoolean(_b);

    	return (a1 || b1);
	}

	// Metodo que efectua el producto
	public final Number multiply(Object _o1, Object _o2) {
        if (NumberUtils.isIntegral(_o1) &&
            NumberUtils.isIntegral(_o2)) {
            // Long multiplication wraps silently on overflow, as Java longs do.
            return NumberUtils.toLong(_o1) * NumberUtils.toLong(_o2);
        } else {
            return NumberUtils.toDouble(_o1) * NumberUtils.toDouble(_o2);
        }
	}
	
	/**
	 * Higher binds tighter. Comparison is case-insensitive, so "AND" is accepted. Unknown
	 * operators get 0 and are logged.
	 */
	public final int priority(String operator) {
		operator = operator.toLowerCase();

        switch (operator) {
            case "*":
            case "/":
                return 10;
            case "+":
            case "-":
                return 9;
            case "<=" :
            case ">=" :
            case "<" :
            case ">" :
                return 8;
        	case "=" :
        	case "!=":
        	case "<>":
        		return 7;
        	case "and":
        		return 6;
        	case "or":
        		return 5;
        }

        Utils.logMessage("AcmeMobileKit", "Unknown priority for operator " + operator);
        
        return 0;
    }

    public int parse(String text) {
    	// Copiar propiedades 
    	this.expression = text.trim();

    	return parseFrom(text, 0);
    }

    /**
     * Appends postfix tokens to the shared list and returns the index where parsing stopped, or -1
     * for two consecutive operators. Index 0 starts a fresh parse. For "a+b" the list becomes a,
     * b, +.
     */
    public int parseFrom(String text, int _index) {

    	if (_index == 0) {
    		// Limpiar tokens
    		this.tokens.clear();
    		this.pendingPriority = 0;
    	}

        int l = text.length();
        String token, seguido;

        // Indica que la parte derecha ya se resolvio y hay que terminar
        int resPrefijo = 0;

        // Operators taken off the list until a tighter operator after them has been stored
        Stack waiting = new Stack();

        int i = _index;
        while (i < l)
        {
            token = nextToken(text, i);
            i += token.length();
            // A space is a delimiter, so whitespace arrives as a token that trims to empty and is
            // never stored.
            token = token.trim();
            seguido = "";

            if (token.length() > 0 && StringChecks.isOperator(token)) {
                // Bueno, es un operador
            	int p = priority(token);

            	// An operator binding tighter than the pending one takes the pending one off the list,
            	// so that it applies to this operator's result. Waiting operators that bind at least as
            	// tight as this one are stored before it.
            	if ((p > pendingPriority) && (pendingPriority != 0))
            		waiting.push(this.tokens.getItems().remove(this.tokens.getCount() - 1));
            	while (!waiting.isEmpty() && (priority(((Token) waiting.peek()).getText()) >= p))
            		this.tokens.add((Token) waiting.pop());

            	// An operator binding no tighter than the pending one first parses the rest of the
            	// text recursively. It is then emitted after that part.
            	if ((p <= pendingPriority) && (pendingPriority != 0)) {
                    pendingPriority = 0;

                    // callear a la parte derecha de esta expresion...
                    int iRes = parseFrom(text, i);

                    if (-1 == iRes)
                        return -1;

                    if (iRes > 0)
                        i = iRes;

                    // el operador actual pasa a ser el operador pendiente
                    pendingPriority = priority(token);
                    seguido = token;

                    // Si la parte derecha avanzo, no queda token propio
                    if (iRes > 0)
                        token = "";

                    resPrefijo = 1;
                }
                else {
                    // The operand is read along with the operator so the operator can be stored
                    // after it.
                    String siguiente = nextToken(text, i);
                    i += siguiente.length();
                    while (siguiente.trim().length() == 0 && i < l) {
                        siguiente = nextToken(text, i);
                        i += siguiente.length();
                    }
                    //Si el siguiente es un operador => Error
                    if (StringChecks.isOperator(siguiente))
                        return -1;
                    pendingPriority = p;
                    // El operador se almacena despues de su operando
                    seguido = token;
                    token = siguiente;
                }
            }

            boolean llamar = "(".compareTo(token) == 0;

            // The recursive call parses up to the matching ")" and returns the index after it.
            if (llamar) {
                // The bracketed part has its own pending operator; this level's comes back after it.
                int outerPriority = pendingPriority;
                pendingPriority = 0;
                i = parseFrom(text, i);
                if (-1 == i)
                    return -1;
                pendingPriority = outerPriority;
                // El parentesis no se almacena como token
                token = "";
            }

            // Si es parentesis hay que volver (devolver el index i)
            if (token.compareTo(")") == 0) {
                while (!waiting.isEmpty())
                    this.tokens.add((Token) waiting.pop());
                return i;
            }

            // Almacenar el token (si no es vacio)
            if (token.length() > 0) {
            	this.tokens.add(new Token(token));
            }

            // Si hay un operador...
            if (!StringUtils.isEmpty(seguido))
            {
                // Tokenizar
            	this.tokens.add(new Token(seguido));
            }

            //No hay mas operadores pendientes de evaluar
            if (resPrefijo == 1)
                break;
        }

        while (!waiting.isEmpty())
            this.tokens.add((Token) waiting.pop());
        return i;
	}

    /**
     * Integral operands give a long. A string first operand has every occurrence of the second
     * removed, so "abcab" - "ab" gives "c".
     */
    public final Object subtract(Object _o1, Object _o2) {
        if (NumberUtils.isIntegral(_o1) &&
            NumberUtils.isIntegral(_o2))
            return NumberUtils.toLong(_o1) -
            	   NumberUtils.toLong(_o2);

        if (_o1 instanceof String) {
            return StringUtils.asString(_o1).replace(StringUtils.asString(_o2), "");
        } else if (_o1 instanceof Calendar) {
            Calendar c = CalendarUtils.toCalendar(_o1);

            //Si el segundo operando es de tipo fecha se restan las fechas
            if (CalendarUtils.getTypeCode(_o2) == CalendarUtils.TYPE_DATE) {
            	Calendar c2 = CalendarUtils.toCalendar(_o2);

            	if (c == null || c2 == null) {
            		throw new IllegalArgumentException("Empty calendar object");
            	}

            	long d = c.getTime().getTime() -
            			 c2.getTime().getTime();

            	c.setTime(new Date(d));
            } else {
            	if (c == null)
            		throw new IllegalArgumentException("Empty calendar object");

            	c.add(Calendar.DATE, NumberUtils.toNumber(_o2).intValue());
            }

            return c;
        }
        else
            return NumberUtils.toDouble(_o1) - NumberUtils.toDouble(_o2);
	}

    public void setNullMarker(String marker) {
    	this.nullMarker = marker;
	}
}
