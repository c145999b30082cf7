package app.survey;

/**
 * Thrown by the SurveyXmlCodec value readers when an element holds no text, so the caller keeps
 * the field's prior value.
 */
public final class XmlValueException extends Exception {
}
