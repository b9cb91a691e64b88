package replacers
