// Stand-in for the outside uni.model library: model validation options (the stand-in has none).
package uni.model.validation

class ValidationCfg
